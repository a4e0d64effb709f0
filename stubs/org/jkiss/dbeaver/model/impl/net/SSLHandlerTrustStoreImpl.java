/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Builds the trust store of an SSL handler configuration from its CA certificates: the PEM text in
 * the secure property "ssl.ca.cert.value", else the file named by the property "ssl.ca.cert".
 * Without either the JVM's default trust applies.
 */
public class SSLHandlerTrustStoreImpl {

    public static final String PROP_CA_CERT_VALUE = "ssl.ca.cert.value";
    public static final String PROP_CA_CERT_FILE = "ssl.ca.cert";

    private static final Map<DBWHandlerConfiguration, KeyStore> TRUST_STORES = new WeakHashMap<>();

    /**
     * Reads the CA certificates of the configuration into its trust store.
     */
    public static void initializeTrustStore(DBRProgressMonitor monitor, DBPDataSource dataSource, DBWHandlerConfiguration sslConfig)
        throws DBException {
        KeyStore trustStore = null;
        try (InputStream caStream = openCaCertificates(sslConfig)) {
            if (caStream != null) {
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                int index = 0;
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(caStream)) {
                    trustStore.setCertificateEntry("ca-" + index++, certificate);
                }
                if (index == 0) {
                    throw new DBException("No CA certificate found in the SSL configuration");
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new DBException("Cannot load CA certificate: " + e.getMessage(), e);
        }
        synchronized (TRUST_STORES) {
            TRUST_STORES.put(sslConfig, trustStore);
        }
    }

    /**
     * An SSL context that trusts the configuration's CA certificates (the JVM default trust when
     * it has none).
     */
    public static SSLContext createTrustStoreSslContext(DBPDataSource dataSource, DBWHandlerConfiguration sslConfig) throws DBException {
        KeyStore trustStore;
        synchronized (TRUST_STORES) {
            if (!TRUST_STORES.containsKey(sslConfig)) {
                initializeTrustStore(null, dataSource, sslConfig);
            }
            trustStore = TRUST_STORES.get(sslConfig);
        }
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new DBException("Cannot create SSL context: " + e.getMessage(), e);
        }
    }

    private static InputStream openCaCertificates(DBWHandlerConfiguration sslConfig) throws IOException {
        String caValue = sslConfig.getSecureProperty(PROP_CA_CERT_VALUE);
        if (!CommonUtils.isEmpty(caValue)) {
            return new ByteArrayInputStream(caValue.getBytes(StandardCharsets.US_ASCII));
        }
        String caFile = sslConfig.getStringProperty(PROP_CA_CERT_FILE);
        if (!CommonUtils.isEmpty(caFile)) {
            return Files.newInputStream(Path.of(caFile));
        }
        return null;
    }
}
