/*
 * Manages one connection to a MongoDB server for the data source framework, acting at once as the
 * execution context, its own transaction manager and its own default-catalog holder. connect
 * registers the context with the data source, after reconnect has built a MongoClient from the
 * connection configuration. That build goes through credentials, client options and optional SSL,
 * then connects either through a connection URL or through a host and port address. reconnect also
 * fetches the server build info and tries to start a ClientSession, and every transaction method
 * depends on that session. close releases the session before the client, while invalidateContext
 * rebuilds the client in place.
 */
package com.renritor.db.mongodb.exec;

import com.renritor.db.mongodb.MongoConstants;
import com.renritor.db.mongodb.MongoUtils;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoDatabase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.bson.Document;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPTransactionIsolation;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCSavepoint;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCTransactionManager;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractExecutionContext;
import org.jkiss.dbeaver.model.impl.net.SSLHandlerTrustStoreImpl;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSInstance;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.utils.CommonUtils;

/**
 * Implements both the context-defaults and transaction-manager interfaces, so getContextDefaults
 * can return this and all transaction calls act on the same clientSession field.
 */
public class MongoExecutionContext extends AbstractExecutionContext<MGDataSource>
        implements DBCExecutionContextDefaults<MGDatabase, DBSSchema>, DBCTransactionManager {

    private static final Log log = Log.getLog(MongoExecutionContext.class);

    /**
     * Shared array passed to the password-based credential factories when no password is set, so
     * they always receive a non-null char array.
     */
    private static final char[] EMPTY_PASSWORD = "".toCharArray();

    /**
     * Set to true in connect and handed to the bootstrap; isAutoCommit does not read it and works
     * out its answer from the session instead.
     */
    private boolean autoCommitState;
    /**
     * Null until reconnect succeeds and again after close or a failed reconnect; reconnect closes
     * and replaces it.
     */
    private MongoClient client;
    /**
     * Stays null when the server refuses sessions; transaction support, commit, rollback and
     * auto-commit switching all depend on it being non-null.
     */
    private ClientSession clientSession;
    /**
     * Result of the buildInfo command from the last successful reconnect; close does not clear it.
     */
    private Document buildInfo;
    /**
     * Name of the current default database; null or empty makes getDefaultCatalog return null.
     */
    private String selectedDatabase;

    public MongoExecutionContext(MGDataSource dataSource, String purpose, String selectedDatabase) {
        super(dataSource, purpose);
        this.selectedDatabase = selectedDatabase;
    }

    public MongoClient getClient() {
        return client;
    }

    @Nullable
    public ClientSession getClientSession() {
        return clientSession;
    }

    /**
     * Same as the three-argument form with no auto-commit or isolation defaults given.
     */
    public void connect(DBRProgressMonitor monitor) throws DBCException {
        connect(monitor, null, null);
    }

    /**
     * The initiation flag is set before reconnect and cleared in finally, so it is cleared even
     * when connecting fails. The context is added to the data source only after reconnect and the
     * bootstrap both succeed, so a failed connect leaves it unregistered. Any exception is wrapped
     * in a DBCException.
     */
    public void connect(DBRProgressMonitor monitor, Boolean defaultAutoCommit, @Nullable Integer defaultTxnLevel) throws DBCException {
        DBExecUtils.startContextInitiation(dataSource.getContainer());
        try {
            this.autoCommitState = true;
            monitor.subTask("Open cluster session");
            reconnect(monitor);

            super.initContextBootstrap(monitor, this.autoCommitState);
            dataSource.addExecutionContext(this);
        } catch (Exception e) {
            throw new DBCException(e, this);
        } finally {
            DBExecUtils.finishContextInitiation(dataSource.getContainer());
        }
    }

    @NotNull
    @Override
    public MongoSession openSession(@NotNull DBRProgressMonitor monitor, @NotNull DBCExecutionPurpose purpose, @NotNull String taskTitle) {
        return new MongoSession(monitor, purpose, taskTitle, this);
    }

    @Override
    public void checkContextAlive(DBRProgressMonitor monitor) throws DBException {
        // Nothing to check
    }

    @Override
    public DBSInstance getOwnerInstance() {
        return dataSource;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @NotNull
    @Override
    public DBCExecutionContext.InvalidateResult invalidateContext(@NotNull DBRProgressMonitor monitor, boolean closeOnFailure) throws DBException {
        // Reopen the client without closing the context
        reconnect(monitor);
        dataSource.refreshObject(monitor);
        return DBCExecutionContext.InvalidateResult.RECONNECTED;
    }

    @Override
    public void close() {
        // Locked on this while releasing the session and then its owning client; removing the
        // context from the data source happens after the lock is released.
        synchronized (this) {
            if (clientSession != null) {
                clientSession.close();
                clientSession = null;
            }
            if (client != null) {
                client.close();
                client = null;
            }
            super.closeContext();
        }
        dataSource.removeExecutionContext(this);
    }

    public void reconnect(DBRProgressMonitor monitor) throws DBException {
        // The task has three units: one is marked after options are built, one after SSL setup,
        // and monitor.done in finally ends it on success or failure.
        monitor.beginTask("Open " + dataSource.getDatabaseType() + " cluster connection", 3);
        // An existing session and its client are closed before rebuilding, so no session of the
        // closed client stays in use.
        if (clientSession != null) {
            clientSession.close();
            clientSession = null;
        }
        if (client != null) {
            client.close();
            client = null;
        }

        // The actual configuration is read afresh on every reconnect, so edited settings take
        // effect on the next invalidate.
        DBPConnectionConfiguration connectionInfo = dataSource.getContainer().getActualConnectionConfiguration();
        String mongoHost = connectionInfo.getHostName();
        String mongoPort = connectionInfo.getHostPort();
        // This database is used only at the end, to run the buildInfo command.
        String mongoDatabase = dataSource.getDefaultDatabase();

        try {
            // 1. Determine credentials
            monitor.subTask("Setting connection parameters");

            // CommonUtils.toInt is given MongoConstants.DEFAULT_PORT as its fallback value for the
            // configured port string.
            ServerAddress serverAddress = new ServerAddress(mongoHost, CommonUtils.toInt(mongoPort, MongoConstants.DEFAULT_PORT));
            // A mechanism stored as a provider property overrides the data source default.
            String authMech = connectionInfo.getProviderProperty("@dbeaver-mongo-cred-mechanism@");
            if (authMech == null) {
                authMech = dataSource.getDefaultAuthMechanism();
            }

            MongoCredential credentials = null;
            String authUserName = null;
            String authPassword = null;
            // Auth source precedence: the explicit provider property, else the configured database
            // name; a legacy auth entry below replaces either.
            String authSource = connectionInfo.getProviderProperty("@dbeaver-auth-source@");
            if (CommonUtils.isEmpty(authSource)) {
                authSource = connectionInfo.getDatabaseName();
            }
            // A legacy auth entry is split by extractAuthInfo into user name, source and password
            // at indexes 0, 1 and 2. Its source always wins, but a non-empty user name or password
            // from the main configuration replaces its values: with configured user "alice" and
            // legacy user "bob", "alice" is used.
            String oldInfo = connectionInfo.getProviderProperty("@dbeaver-auth@0");
            if (oldInfo != null) {
                String[] authTokens = MongoUtils.extractAuthInfo(oldInfo);
                authUserName = authTokens[0];
                authSource = authTokens[1];
                authPassword = authTokens[2];
            }
            if (!CommonUtils.isEmpty(connectionInfo.getUserName())) {
                authUserName = connectionInfo.getUserName();
            }
            if (!CommonUtils.isEmpty(connectionInfo.getUserPassword())) {
                authPassword = connectionInfo.getUserPassword();
            }

            // With no username, or with mechanism "NONE", no credential object is created and the
            // client connects anonymously. A mechanism that matches none of the branches below
            // also leaves credentials null. A null authMech would throw here, so this relies on
            // getDefaultAuthMechanism returning a value.
            if (!CommonUtils.isEmpty(authUserName) && !"NONE".equals(authMech)) {
                // GSSAPI and X.509 credentials carry only the user name; the PLAIN, MONGODB-CR and
                // SCRAM variants also take the auth source and a password, with EMPTY_PASSWORD
                // used when none is set.
                if (authMech.equals(MongoCredential.PLAIN_MECHANISM)) {
                    credentials = MongoCredential.createPlainCredential(authUserName, authSource,
                            CommonUtils.isEmpty(authPassword) ? EMPTY_PASSWORD : authPassword.toCharArray());
                } else if (authMech.equals(MongoCredential.GSSAPI_MECHANISM)) {
                    credentials = MongoCredential.createGSSAPICredential(authUserName);
                } else if (authMech.equals(MongoCredential.MONGODB_CR_MECHANISM)) {
                    credentials = MongoCredential.createMongoCRCredential(authUserName, authSource,
                            CommonUtils.isEmpty(authPassword) ? EMPTY_PASSWORD : authPassword.toCharArray());
                } else if (authMech.equals(MongoCredential.SCRAM_SHA_1_MECHANISM)) {
                    credentials = MongoCredential.createScramSha1Credential(authUserName, authSource,
                            CommonUtils.isEmpty(authPassword) ? EMPTY_PASSWORD : authPassword.toCharArray());
                } else if (authMech.equals(MongoCredential.SCRAM_SHA_256_MECHANISM)) {
                    credentials = MongoCredential.createScramSha256Credential(authUserName, authSource,
                            CommonUtils.isEmpty(authPassword) ? EMPTY_PASSWORD : authPassword.toCharArray());
                } else if (authMech.equals(MongoCredential.MONGODB_X509_MECHANISM)) {
                    credentials = MongoCredential.createMongoX509Credential(authUserName);
                }
            }

            // Additional properties
            MongoClientOptions.Builder connectionOptions = MongoClientOptions.builder();
            // The client application name is reported to the server unless the data source
            // preference disables it.
            if (!dataSource.getContainer().getPreferenceStore().getBoolean("database.meta.client.name.disable")) {
                connectionOptions.applicationName(DBUtils.getClientApplicationName(getDataSource().getContainer(), this, null));
            }


            // Server selection timeout is the only option always set, falling back to
            // MongoConstants.DEF_SERVER_SELECT_TIMEOUT; each other option below is applied only
            // when its property is present, leaving the driver default otherwise.
            if (connectionInfo.getProperty("serverSelectTimeout") != null) {
                connectionOptions.serverSelectionTimeout(
                        CommonUtils.toInt(connectionInfo.getProperty("serverSelectTimeout")));
            }else {
                connectionOptions.serverSelectionTimeout(MongoConstants.DEF_SERVER_SELECT_TIMEOUT);
            }

            // Timeouts and durations here are parsed with CommonUtils.toInt and passed to the
            // builder unchanged.
            if (connectionInfo.getProperty("connectTimeout") != null) {
                connectionOptions.connectTimeout(
                        CommonUtils.toInt(connectionInfo.getProperty("connectTimeout")));
            }


            if (connectionInfo.getProperty("socketTimeout") != null) {
                connectionOptions.socketTimeout(
                        CommonUtils.toInt(connectionInfo.getProperty("socketTimeout")));
            }
            // Boolean options are parsed with CommonUtils.toBoolean from the property string.
            if (connectionInfo.getProperty("socketKeepAlive") != null) {
                connectionOptions.socketKeepAlive(
                        CommonUtils.toBoolean(connectionInfo.getProperty("socketKeepAlive")));
            }
            // maxConnectionIdleTime is the maximum time a connection can be idle before it's closed by the driver
            if (connectionInfo.getProperty("maxConnectionIdleTime") != null) {
                connectionOptions.maxConnectionIdleTime(
                        CommonUtils.toInt(connectionInfo.getProperty("maxConnectionIdleTime")));
            }
            // maxConnectionLifeTime is the maximum time a connection can be open before it's closed by the driver
            if (connectionInfo.getProperty("maxConnectionLifeTime") != null) {
                connectionOptions.maxConnectionLifeTime(
                        CommonUtils.toInt(connectionInfo.getProperty("maxConnectionLifeTime")));
            }
            // maxWaitTime is the maximum time that a thread may wait for a connection to become available 
            if (connectionInfo.getProperty("maxWaitTime") != null) {
                connectionOptions.maxWaitTime(
                        CommonUtils.toInt(connectionInfo.getProperty("maxWaitTime")));
            }
            if (connectionInfo.getProperty("retryReads") != null) {
                connectionOptions.retryReads(
                        CommonUtils.toBoolean(connectionInfo.getProperty("retryReads")));
            }
            if (connectionInfo.getProperty("retryWrites") != null) {
                connectionOptions.retryWrites(
                        CommonUtils.toBoolean(connectionInfo.getProperty("retryWrites")));
            }
            if (connectionInfo.getProperty("heartbeatConnectTimeout") != null) {
                connectionOptions.heartbeatConnectTimeout(
                        CommonUtils.toInt(connectionInfo.getProperty("heartbeatConnectTimeout")));
            }
            if (connectionInfo.getProperty("heartbeatSocketTimeout") != null) {
                connectionOptions.heartbeatSocketTimeout(
                        CommonUtils.toInt(connectionInfo.getProperty("heartbeatSocketTimeout")));
            }
            if (connectionInfo.getProperty("heartbeatFrequency") != null) {
                connectionOptions.heartbeatFrequency(
                        CommonUtils.toInt(connectionInfo.getProperty("heartbeatFrequency")));
            }
            // An empty or missing provider value sets no required replica set name.
            final String replicaSet = CommonUtils.toString(connectionInfo.getProviderProperty("replicaSet"), null);
            if (!CommonUtils.isEmpty(replicaSet)) {
                connectionOptions.requiredReplicaSetName(replicaSet);
            }

            // First progress unit: credentials and client options are ready.
            monitor.worked(1);

            // 2. Open connection
            // SSL
            DBWHandlerConfiguration sslConfig = connectionInfo.getHandler("mongo_ssl");
            {
                // A "mongo_ssl" handler on the connection wins; otherwise the data source may
                // supply a custom SSL configuration, and null from both means no SSL.
                if (sslConfig == null) {
                    sslConfig =  dataSource.getCustomSSLConfiguration(monitor,connectionInfo);
                }
            }


            // SSL is applied only for an existing, enabled configuration; invalid host names are
            // allowed only when that property is true.
            if (sslConfig != null && sslConfig.isEnabled()) {
                monitor.subTask("Initializing SSL");
                connectionOptions.sslEnabled(true);
                boolean allowInvalidHost = sslConfig.getBooleanProperty("sslInvalidHostNameAllowed");
                if (allowInvalidHost) {
                    connectionOptions.sslInvalidHostNameAllowed(true);
                }
                // Trust store failures are wrapped with a specific message, then wrapped again as
                // a DBException by the outer catch.
                try {
                    SSLHandlerTrustStoreImpl.initializeTrustStore(monitor, dataSource, sslConfig);
                    SSLContext ctx = SSLHandlerTrustStoreImpl.createTrustStoreSslContext(dataSource, sslConfig);
                    connectionOptions.sslContext(ctx);
                    log.debug("Initialized " + ctx.getProtocol() + " protocol: " + ctx.getProvider());
                } catch (Exception e) {
                    throw new DBCException("Error initializing SSL trust store", e);
                }
            }

            monitor.worked(1);
            monitor.subTask("Creating client connection");
            // The built options are used by the address branch; the URL branch passes the builder
            // itself to MongoClientURI.
            MongoClientOptions options = connectionOptions.build();

            String connUrl = connectionInfo.getUrl();
            // The URL branch is taken when MongoUtils.isValidURL accepts the configured URL;
            // otherwise host and port are used.
            if (MongoUtils.isValidURL(connUrl)) {
                // Insert credentials into the URL in front of the host part
                int credsPos = connUrl.indexOf('@');
                if (credsPos == -1) {
                    // Check that we are after protocol part
                    credsPos = connUrl.indexOf("://");
                    if (credsPos != -1) {
                        credsPos += 3;
                    }
                }
                if (credsPos != -1 && credentials != null) {
                    // Percent-encoded, so reserved characters such as '@', ':' or '/' stay inside the user info
                    String credsPart = URLEncoder.encode(credentials.getUserName(), StandardCharsets.UTF_8).replace("+", "%20");
                    if (credentials.getPassword() != null) {
                        credsPart += ":" + URLEncoder.encode(new String(credentials.getPassword()), StandardCharsets.UTF_8).replace("+", "%20");
                    }
                    // An '@' separator is added only when the insertion point does not already
                    // hold one.
                    if (connUrl.charAt(credsPos) != '@') {
                        credsPart += "@";
                    }
                    connUrl = connUrl.substring(0, credsPos) + credsPart + connUrl.substring(credsPos);
                }
                if (credentials != null && credentials.getMechanism() != null && !connUrl.contains("authMechanism=")) {
                    // Append auth method
                    if (!connUrl.contains("?")) {
                        connUrl += "?";
                    } else {
                        connUrl += "&";
                    }
                    connUrl += "authMechanism=" + credentials.getMechanism();
                }
                // Hide credentials in the logged URL
                int logCredsStart = connUrl.indexOf("://");
                int logCredsEnd = connUrl.indexOf('@');
                String logUrl = logCredsStart != -1 && logCredsEnd > logCredsStart
                        ? connUrl.substring(0, logCredsStart + 3) + "***" + connUrl.substring(logCredsEnd)
                        : connUrl;
                log.debug("Connect to MongoDB server using URL [" + logUrl + "]");
                // The URI combines the rewritten URL, which now carries the credentials, with the
                // option builder.
                MongoClientURI mongoURI = new MongoClientURI(connUrl, connectionOptions);
                if (credentials == null) {
                    client = new MongoClient(mongoURI);
                } else {
                    client = new MongoClient(mongoURI);
                }
            } else {
                // In the address branch the URL carries nothing, so credentials are passed to the
                // client constructor explicitly when present.
                log.debug("Connect to MongoDB server address [" + serverAddress + "]");
                if (credentials == null) {
                    client = new MongoClient(serverAddress, options);
                } else {
                    client = new MongoClient(serverAddress, credentials, options);
                }
            }
            monitor.subTask("Connecting to the " + dataSource.getDatabaseType() + " server");
            // buildInfo is the first command sent, so an unreachable server or rejected
            // credentials fail here, inside the try that closes the client.
            MongoDatabase database = client.getDatabase(mongoDatabase);

            buildInfo = database.runCommand(new Document("buildInfo", 1));

            // A failed session start is logged and swallowed, leaving clientSession null so that
            // the transaction methods report the feature as unsupported.
            try {
                clientSession = client.startSession();
            } catch(Exception ex) {
                log.debug("Sessions are not supported by cluster: " + ex.getMessage());
            }
        } catch (Throwable e) {
            // Any failure closes and nulls a partly built client, so no half-open client stays
            // referenced, and is rethrown with the host name.
            if (client != null) {
                client.close();
                client = null;
            }

            throw new DBException("Error connecting to " + dataSource.getDatabaseType() + " instance [" + mongoHost + "]", e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Null until the first successful reconnect.
     */
    public Document getBuildInfo() {
        return buildInfo;
    }

    @Nullable
    @Override
    public DBCExecutionContextDefaults getContextDefaults() {
        return this;
    }

    public String getSelectedDatabase() {
        return selectedDatabase;
    }

    // #####################################################################
    // Context default support
    // #####################################################################

    @Override
    public MGDatabase getDefaultCatalog()
    {
        // The database is looked up by name on each call, so it reflects the data source's current
        // database list.
        return CommonUtils.isEmpty(selectedDatabase) ? null : dataSource.getDatabase(selectedDatabase);
    }

    @Override
    public DBSSchema getDefaultSchema() {
        // MongoDB databases have no schema level here, so there is never a default schema and
        // schema change is not supported.
        return null;
    }

    @Override
    public boolean supportsCatalogChange() {
        return true;
    }

    @Override
    public boolean supportsSchemaChange() {
        return false;
    }

    @Override
    public void setDefaultCatalog(DBRProgressMonitor monitor, MGDatabase catalog, DBSSchema schema) throws DBCException {
        // The old catalog is captured before the name changes so the selection event carries both
        // old and new values; catalog must not be null because its name is read directly.
        MGDatabase oldSelectedEntity = getDefaultCatalog();
        selectedDatabase = catalog.getName();

        DBUtils.fireObjectSelectionChange(oldSelectedEntity, catalog);
    }

    @Override
    public void setDefaultSchema(DBRProgressMonitor monitor, DBSSchema schema) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public boolean refreshDefaults(DBRProgressMonitor monitor, boolean useBootstrapSettings) throws DBException {
        // Nothing is reread from the server; the method always reports success.
        return true;
    }

    // #####################################################################
    // Transactions
    // #####################################################################

    @Override
    public DBPTransactionIsolation getTransactionIsolation() throws DBCException {
        // Isolation is a fixed constant; setTransactionIsolation always throws.
        return MongoConstants.DEFAULT_TXN_ISOLATION;
    }

    @Override
    public void setTransactionIsolation(@NotNull DBRProgressMonitor monitor, @NotNull DBPTransactionIsolation transactionIsolation) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public boolean isAutoCommit() throws DBCException {
        // MongoDB has no 'auto-commit' option. Mock it here.
        if (clientSession != null && clientSession.hasActiveTransaction()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void setAutoCommit(@NotNull DBRProgressMonitor monitor, boolean autoCommit) throws DBCException {
        // Turning auto-commit on aborts an active transaction rather than committing it: with a
        // transaction open, setAutoCommit(true) calls abortTransaction and its changes are
        // discarded. Turning it off starts a transaction only when none is active. The query
        // manager is notified in finally, even if the driver call throws.
        if (this.clientSession == null) {
            throw new DBCFeatureNotSupportedException();
        } else {
            try {
                if (autoCommit) {
                    if (!isAutoCommit()) {
                        clientSession.abortTransaction();
                    }
                } else {
                    if (isAutoCommit()) {
                        clientSession.startTransaction();
                    }
                }
            } finally {
                QMUtils.getDefaultHandler().handleTransactionAutocommit(this, autoCommit);
            }
        }
    }

    @Override
    public boolean supportsSavepoints() {
        return false;
    }

    @Override
    public DBCSavepoint setSavepoint(@NotNull DBRProgressMonitor monitor, String name) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public void releaseSavepoint(@NotNull DBRProgressMonitor monitor, @NotNull DBCSavepoint dbsSavepoint) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public void commit(@NotNull DBCSession session) throws DBCException {
        // Commits the transaction on this context's shared clientSession, whichever DBCSession is
        // passed in.
        if (this.clientSession == null) {
            throw new DBCFeatureNotSupportedException();
        } else {
            clientSession.commitTransaction();
        }
    }

    @Override
    public void rollback(@NotNull DBCSession session, @Nullable DBCSavepoint savepoint) throws DBCException {
        // Aborts the whole transaction on the shared clientSession; the savepoint argument is not
        // consulted.
        if (this.clientSession == null) {
            throw new DBCFeatureNotSupportedException();
        } else {
            clientSession.abortTransaction();
        }
    }
    
    @Override
    public boolean isSupportsTransactions() {
        // Transactions are reported as supported exactly when reconnect managed to start a client
        // session.
        if (clientSession != null) {
            return true;
        } else {
            return false;
        }
    }


}
