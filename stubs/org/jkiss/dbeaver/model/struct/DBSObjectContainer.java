/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct;

import java.util.Collection;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An object that holds child objects (a data source holds databases).
 */
public interface DBSObjectContainer extends DBSObject {

    Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException;

    DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException;

    Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException;

    void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException;
}
