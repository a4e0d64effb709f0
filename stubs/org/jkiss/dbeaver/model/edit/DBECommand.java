/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.edit;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A queued change of one object (create, rename, change, delete), saved by DBECommandContext.
 */
public interface DBECommand<OBJECT_TYPE extends DBSObject> {

    OBJECT_TYPE getObject();

    String getTitle();

    /** Checks the change before any command of the context is saved. */
    default void validateCommand(DBRProgressMonitor monitor, Map<String, Object> options) throws DBException {
    }

    /** Builds the persist actions, runs them in the session and updates the model afterwards. */
    void execute(DBRProgressMonitor monitor, DBCSession session, Map<String, Object> options) throws DBException;
}
