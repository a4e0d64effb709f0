/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.edit;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * One step of saving an object change. A script, when there is one, is run through the session
 * between beforeExecute and afterExecute; afterExecute gets the error of that run, or null.
 */
public interface DBEPersistAction {

    String getTitle();

    /** Script text to run through the session, or null when the action does its work itself. */
    String getScript();

    default void beforeExecute(DBCSession session) throws DBCException {
    }

    void afterExecute(DBCSession session, Throwable error) throws DBCException;
}
