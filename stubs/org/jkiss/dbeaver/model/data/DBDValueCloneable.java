/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A value that can give an independent copy of itself (for editing).
 */
public interface DBDValueCloneable {

    DBDValueCloneable cloneValue(DBRProgressMonitor monitor) throws DBCException;
}
