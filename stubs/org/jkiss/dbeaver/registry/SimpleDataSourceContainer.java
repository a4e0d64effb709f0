/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.registry;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A connection made in code. connect() does the host's part: a copy of the configuration becomes
 * the actual one, the auth model named by its auth model id (or the plain user/password model)
 * loads the credentials and sets them on it, and the driver's provider opens and initializes the
 * data source. disconnect() shuts the data source down and ends the authentication.
 */
public class SimpleDataSourceContainer implements DBPDataSourceContainer {

    private final String name;
    private final DBPDriver driver;
    private final DBPConnectionConfiguration configuration;
    private final DBPPreferenceStore preferenceStore = new DBPPreferenceStore();
    private DBPConnectionConfiguration actualConfiguration;
    private DBPDataSource dataSource;
    private AuthModelDatabaseNative<AuthModelDatabaseNativeCredentials> authModel;
    private final Properties authProperties = new Properties();

    public SimpleDataSourceContainer(String name, DBPDriver driver, DBPConnectionConfiguration configuration) {
        this.name = name;
        this.driver = driver;
        this.configuration = configuration;
        this.actualConfiguration = configuration;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DBPDriver getDriver() {
        return driver;
    }

    @Override
    public DBPConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    @Override
    public DBPConnectionConfiguration getActualConnectionConfiguration() {
        return actualConfiguration;
    }

    @Override
    public DBPPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    @Override
    public boolean isDefaultAutoCommit() {
        return true;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @SuppressWarnings("unchecked")
    public synchronized DBPDataSource connect(DBRProgressMonitor monitor) throws DBException {
        if (dataSource != null) {
            return dataSource;
        }
        actualConfiguration = new DBPConnectionConfiguration(configuration);
        authModel = (AuthModelDatabaseNative<AuthModelDatabaseNativeCredentials>)
            AuthModelRegistry.getInstance().getAuthModel(actualConfiguration.getAuthModelId());
        if (authModel == null) {
            authModel = new AuthModelDatabaseNative<>();
        }
        AuthModelDatabaseNativeCredentials credentials = authModel.loadCredentials(this, actualConfiguration);
        authModel.initAuthentication(monitor, null, credentials, actualConfiguration, authProperties);
        try {
            DBPDataSource newDataSource = driver.getDataSourceProvider().openDataSource(monitor, this);
            try {
                newDataSource.initialize(monitor);
            } catch (DBException | RuntimeException e) {
                newDataSource.shutdown(monitor);
                throw e;
            }
            dataSource = newDataSource;
            return dataSource;
        } catch (DBException | RuntimeException e) {
            authModel.endAuthentication(this, actualConfiguration, authProperties);
            throw e;
        }
    }

    public synchronized void disconnect(DBRProgressMonitor monitor) {
        if (dataSource != null) {
            dataSource.shutdown(monitor);
            dataSource = null;
            authModel.endAuthentication(this, actualConfiguration, authProperties);
        }
    }
}
