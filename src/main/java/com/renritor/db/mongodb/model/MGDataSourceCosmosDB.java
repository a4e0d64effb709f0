/*
 * Adapts the MongoDB data source for CosmosDB by overriding a few hooks: it supplies an enabled
 * SSL handler configuration from the "mongo_ssl" descriptor, names its type, and reports eval and
 * administration info as unsupported.
 */
package com.renritor.db.mongodb.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.registry.network.NetworkHandlerDescriptor;
import org.jkiss.dbeaver.registry.network.NetworkHandlerRegistry;

public class MGDataSourceCosmosDB extends MGDataSource {
    public MGDataSourceCosmosDB(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        super(monitor, container);
    }

    @Override
    public DBWHandlerConfiguration getCustomSSLConfiguration(DBRProgressMonitor monitor, DBPConnectionConfiguration connectionInfo) {
        // Looked up in the global registry on each call, not cached.
        NetworkHandlerDescriptor sslHD = NetworkHandlerRegistry.getInstance().getDescriptor("mongo_ssl");
        if (sslHD == null) {
            // With no such descriptor registered, null is returned instead of an exception.
            return null;
        }

        // CosmosDB connections always go over SSL
        DBWHandlerConfiguration sslConfig = new DBWHandlerConfiguration(sslHD, getContainer());
        // Enabled regardless of connectionInfo or monitor, which are never read.
        sslConfig.setEnabled(true);
        return sslConfig;
    }

    @Override
    public boolean isEvalSupported() {
        return false;
    }

    @Override
    public String getDatabaseType() {
        return "Azure CosmosDB";
    }

    @Override
    public boolean supportsAdministrationInfo() {
        return false;
    }
}
