/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct.cache;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Objects of one kind under an owner, kept by name.
 */
public interface DBSObjectCache<OWNER extends DBSObject, OBJECT extends DBSObject> {

    /** Reads (or returns the cached) objects of the owner. */
    List<OBJECT> getAllObjects(DBRProgressMonitor monitor, OWNER owner) throws DBException;

    /** Reads the objects if needed, then finds one by name. */
    default OBJECT getObject(DBRProgressMonitor monitor, OWNER owner, String name) throws DBException {
        getAllObjects(monitor, owner);
        return getCachedObject(name);
    }

    List<OBJECT> getCachedObjects();

    OBJECT getCachedObject(String name);

    void cacheObject(OBJECT object);

    void removeObject(OBJECT object);

    void clearCache();

    boolean isFullyCached();
}
