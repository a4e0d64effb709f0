/*
 * Moves the MongoDB mechanism and auth source between a connection configuration and
 * MGAuthModelCredentials. Loading reads the current provider keys first, then older keys, then a
 * default mechanism that subclasses may override. Saving writes only the current keys and then
 * delegates to the native base model. Starting and ending authentication pass straight to the base
 * class.
 */
package com.renritor.db.mongodb.auth;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class MGAuthModelDefault extends AuthModelDatabaseNative<MGAuthModelCredentials> {

    public static final String ID = "mongodb_default";

    @Override
    public MGAuthModelCredentials createCredentials() {
        return new MGAuthModelCredentials();
    }

    @Override
    public MGAuthModelCredentials loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        // The object built and filled by the base class is the one completed below and returned.
        MGAuthModelCredentials credentials = super.loadCredentials(dataSource, configuration);

        String mechanism = configuration.getProviderProperty("authMechanism");
        // An empty current key falls back to the older provider key, so older configurations still
        // load their mechanism.
        if (CommonUtils.isEmpty(mechanism)) {
            mechanism = configuration.getProviderProperty("@dbeaver-mongo-cred-mechanism@");
        }

        // With neither key set, the mechanism becomes "NONE" here, or SCRAM-SHA-256 in the
        // FerretDB subclass.
        if (CommonUtils.isEmpty(mechanism)) {
            mechanism = getDefaultAuthMechanism();
        }
        credentials.setMechanism(mechanism);

        String authSource = configuration.getProviderProperty("authSource");
        if (CommonUtils.isEmpty(authSource)) {
            // The fallback for the source database is read from the auth properties, not the
            // provider properties. If both are empty, the empty value replaces the "admin"
            // default.
            authSource = configuration.getAuthProperty("@dbeaver-auth-source@");
        }
        credentials.setSourceDatabase(authSource);

        super.loadCredentials(dataSource, configuration);

        return credentials;
    }

    /**
     * Used only when no mechanism is stored under either key.
     */
    protected String getDefaultAuthMechanism() {
        return "NONE";
    }

    @Override
    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, MGAuthModelCredentials credentials) {
        // Only the current keys are written, so the older keys are read only as fallbacks on load.
        configuration.setProviderProperty("authMechanism", credentials.getMechanism());
        configuration.setProviderProperty("authSource", credentials.getSourceDatabase());

        super.saveCredentials(dataSource, configuration, credentials);
    }

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, MGAuthModelCredentials credentials, DBPConnectionConfiguration configuration, Properties connProperties) throws DBException {
        return super.initAuthentication(monitor, dataSource, credentials, configuration, connProperties);
    }

    @Override
    public void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connProperties) {
        super.endAuthentication(dataSource, configuration, connProperties);
    }
}
