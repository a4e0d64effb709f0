/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.admin.sessions;

import org.jkiss.dbeaver.model.DBPObject;

/**
 * Something running on the server (a session or an operation).
 */
public interface DBAServerSession extends DBPObject {

    Object getSessionId();

    /**
     * The statement or command it runs, or null.
     */
    String getActiveQuery();
}
