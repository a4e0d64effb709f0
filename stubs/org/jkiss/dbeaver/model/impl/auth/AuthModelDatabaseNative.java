/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.auth;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An auth model: how a connection signs in. On connect the host loads the credentials from the
 * connection configuration (loadCredentials), then initAuthentication puts into the configuration
 * what the connection needs; endAuthentication runs on disconnect.
 * Models are registered by id in org.jkiss.dbeaver.registry.AuthModelRegistry.
 */
public class AuthModelDatabaseNative<CREDENTIALS extends AuthModelDatabaseNativeCredentials> {

    @SuppressWarnings("unchecked")
    public CREDENTIALS createCredentials() {
        return (CREDENTIALS) new AuthModelDatabaseNativeCredentials();
    }

    public CREDENTIALS loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        CREDENTIALS credentials = createCredentials();
        credentials.setUserName(configuration.getUserName());
        credentials.setUserPassword(configuration.getUserPassword());
        return credentials;
    }

    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials) {
        configuration.setUserName(credentials.getUserName());
        configuration.setUserPassword(credentials.getUserPassword());
    }

    /**
     * Sets the user name and password of the credentials on the configuration the connection uses.
     * dataSource is null when it is not opened yet.
     */
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, CREDENTIALS credentials,
                                     DBPConnectionConfiguration configuration, Properties connProperties) throws DBException {
        configuration.setUserName(credentials.getUserName());
        configuration.setUserPassword(credentials.getUserPassword());
        return credentials;
    }

    public void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connProperties) {
    }
}
