/*
 * A Mongo data source variant that turns off Decimal128 in the serializer and per-database users,
 * and defaults to SCRAM-SHA-1 authentication. It builds global users with its own user class and
 * offers its own user editor as an object maker. Its SSL setup enables the registered mongo_ssl
 * handler with a CA bundle file obtained through StaticTLSUtils.
 */
package com.renritor.db.mongodb.model;

import com.renritor.db.mongodb.edit.DocumentDBUserManager;
import com.renritor.model.security.StaticTLSUtils;
import com.mongodb.MongoCredential;

import java.nio.file.Path;

import org.bson.Document;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.edit.DBEObjectMaker;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.registry.network.NetworkHandlerDescriptor;
import org.jkiss.dbeaver.registry.network.NetworkHandlerRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class MGDataSourceDocumentDB extends MGDataSource {

    private static final Log log = Log.getLog(MGDataSourceDocumentDB.class);
    private static final String AWS_RDS_CA_BUNDLE_URL          = "https://truststore.pki.rds.amazonaws.com/global/global-bundle.pem";
    private static final String AWS_LOCAL_CONFIG_FOLDER = ".aws";

    public MGDataSourceDocumentDB(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        super(monitor, container);
    }

    @Override
    public boolean supportsDecimal128() {
        // No decimal support
        return false;
    }

    @Override
    public DBWHandlerConfiguration getCustomSSLConfiguration(DBRProgressMonitor monitor, DBPConnectionConfiguration connectionInfo) {
        NetworkHandlerDescriptor sslHD = NetworkHandlerRegistry.getInstance().getDescriptor("mongo_ssl");
        if (sslHD == null) {
            log.warn("No Mongo SSL handler descriptor found");
            return null;
        }
        Path caCertFile = StaticTLSUtils.getStaticCertFile(monitor,
            DBWorkbench.getPlatform().getWorkspace().getMetadataFolder(),
            fileName -> MGDataSourceDocumentDB.class.getClassLoader().getResourceAsStream("tls/" + fileName),
            AWS_LOCAL_CONFIG_FOLDER,
            AWS_RDS_CA_BUNDLE_URL
        );
        if (caCertFile == null) {
            return null;
        }

        DBWHandlerConfiguration sslConfig = new DBWHandlerConfiguration(sslHD, getContainer());
        sslConfig.setEnabled(true);
        sslConfig.setProperty("ssl.ca.cert", caCertFile.toAbsolutePath().toString());
        sslConfig.setProperty("sslInvalidHostNameAllowed", true);
        sslConfig.setProperty("ssl.self-signed-cert", true);

        return sslConfig;
    }

    @Override
    public String getDefaultAuthMechanism() {
        return MongoCredential.SCRAM_SHA_1_MECHANISM;
    }

    @Override
    public boolean isEvalSupported() {
        return false;
    }

    @Override
    public String getDatabaseType() {
        return "DocumentDB";
    }

    @Override
    protected MGUser createGlobalUser(Document user) {
        return new MGDocumentDBUser(this, user);
    }

    @Override
    public <ADAPTER_TYPE> ADAPTER_TYPE getAdapter(Class<ADAPTER_TYPE> adapter) {
       // Adds a user editor as the object maker; every other adapter request goes to the base
       // class.
       if (adapter == DBEObjectMaker.class) {
            return adapter.cast(new DocumentDBUserManager());
        }
        return super.getAdapter(adapter);
    }

    @Override
    public boolean supportsDatabaseUsers() {
        return false;
    }

}
