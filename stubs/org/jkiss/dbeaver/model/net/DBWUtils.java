/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.net;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

public class DBWUtils {

    /**
     * The host the connection finally reaches. This stand-in has no tunnel handlers, so it is the
     * configured host.
     */
    public static String getTargetTunnelHostName(DBPDataSourceContainer container, DBPConnectionConfiguration connectionInfo) {
        return connectionInfo.getHostName();
    }
}
