/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBPRefreshableObject extends DBPObject {

    /**
     * Drops what the object has read and reads it again; returns the refreshed object.
     */
    DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException;
}
