/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.admin.sessions;

import java.util.Collection;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * Lists what runs on the server and ends it. A data source gives one through
 * getAdapter(DBAServerSessionManager.class).
 */
public interface DBAServerSessionManager<SESSION extends DBAServerSession> {

    DBPDataSource getDataSource();

    Collection<SESSION> getSessions(DBCSession session, Map<String, Object> options) throws DBException;

    /**
     * Ends (kills) the server session.
     */
    void alterSession(DBCSession session, SESSION serverSession, Map<String, Object> options) throws DBException;
}
