/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.edit;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Creates and deletes objects of one kind by queueing commands in a command context.
 */
public interface DBEObjectMaker<OBJECT_TYPE extends DBSObject, CONTAINER_TYPE> {

    /** The change is saved as soon as it is made. */
    long FEATURE_SAVE_IMMEDIATELY = 1;

    long getMakerOptions(DBPDataSource dataSource);

    boolean canCreateObject(Object container);

    boolean canDeleteObject(OBJECT_TYPE object);

    OBJECT_TYPE createNewObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) throws DBException;

    void deleteObject(DBECommandContext commandContext, OBJECT_TYPE object, Map<String, Object> options) throws DBException;
}
