/*
 * Defines a MongoDB-protocol data source that reports "DocumentDB" as its type, has Decimal128 and
 * eval support off, and uses SCRAM-SHA-1 as its default auth mechanism. Its SSL setup looks up the
 * "mongo_ssl" handler descriptor and asks StaticTLSUtils for a CA certificate file. It returns an
 * enabled handler configuration holding that file's absolute path. It returns null when either the
 * descriptor or the file is missing.
 */
package com.renritor.db.mongodb.model;

import com.renritor.model.security.StaticTLSUtils;
import com.mongodb.MongoCredential;

import java.nio.file.Path;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.registry.network.NetworkHandlerDescriptor;
import org.jkiss.dbeaver.registry.network.NetworkHandlerRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class AWSDocumentDBDataSource extends MGDataSource {
    private static final Log log = Log.getLog(AWSDocumentDBDataSource.class);

    private static final String AWS_RDS_CA_BUNDLE_URL = "https://s3.amazonaws.com/rds-downloads/rds-combined-ca-bundle.pem";

    private static final String AWS_LOCAL_CONFIG_FOLDER = ".aws";

    public AWSDocumentDBDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        super(monitor, container);
    }

    @Override
    public boolean supportsDecimal128() {
        return false;
    }

    @Override
    public DBWHandlerConfiguration getCustomSSLConfiguration(DBRProgressMonitor monitor, DBPConnectionConfiguration connectionInfo) {
        // If this descriptor is not registered, the method returns null before any certificate
        // file is looked up.
        NetworkHandlerDescriptor sslHD = NetworkHandlerRegistry.getInstance().getDescriptor("mongo_ssl");
        if (sslHD == null) {
            log.warn("No Mongo SSL handler descriptor found");
            return null;
        }
        // The lambda maps a file name to a stream from the "tls/" classpath folder of this class's
        // loader. The workspace metadata folder, the ".aws" folder name and the bundle URL are
        // passed along to the same call, and a null result means no file was obtained.
        Path caCertFile = StaticTLSUtils.getStaticCertFile(monitor, DBWorkbench.getPlatform().getWorkspace().getMetadataFolder(),
            fileName -> AWSDocumentDBDataSource.class.getClassLoader().getResourceAsStream("tls/" + fileName), AWS_LOCAL_CONFIG_FOLDER, AWS_RDS_CA_BUNDLE_URL);
        if (caCertFile != null) {
            DBWHandlerConfiguration sslConfig = new DBWHandlerConfiguration(sslHD, getContainer());
            // The config is returned already enabled, so the CA path takes effect without a
            // separate enable step.
            sslConfig.setEnabled(true);
            sslConfig.setProperty("ssl.ca.cert", caCertFile.toAbsolutePath().toString());
            // Host name checks are relaxed and the certificate is flagged self-signed in the same
            // config that carries the bundle path.
            sslConfig.setProperty("sslInvalidHostNameAllowed", true);
            sslConfig.setProperty("ssl.self-signed-cert", true);
            return sslConfig;
        }
        return null;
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
}
