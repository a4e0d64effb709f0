/*
 * Manages one MongoDB client and its client session for a data source, and maps the platform's
 * transaction-manager and context-default contracts onto MongoDB session transactions. connect
 * sets the autocommit mode, then reconnect drops any earlier client and builds driver settings
 * from connection properties, SSL handler settings and, when valid, the connection URL. It then
 * creates the client, runs buildInfo and tries to open a session. In manual mode a transaction is
 * kept open: it is started after connecting, after each commit or rollback, and on demand in
 * getClientSession. commitPending records a commit whose outcome is unknown, and blocks further
 * work until commit is retried.
 */
package com.renritor.db.mongodb.exec;

import com.renritor.db.mongodb.MGConstants;
import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.ClientSessionOptions;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.ServerSettings;
import com.mongodb.connection.SocketSettings;
import com.mongodb.connection.SslSettings;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.bson.Document;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPTransactionIsolation;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.exec.DBCSavepoint;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCTransactionManager;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractExecutionContext;
import org.jkiss.dbeaver.model.impl.net.SSLHandlerTrustStoreImpl;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.utils.CommonUtils;

/**
 * MG Execution context.
 */
public class MGExecutionContext extends AbstractExecutionContext<MGDataSource, MGDataSource>
    implements DBCExecutionContextDefaults<MGDatabase, DBSSchema>, DBCTransactionManager {

    private static final Log log = Log.getLog(MGExecutionContext.class);

    /**
     * Requested autocommit mode. It only matters when a session exists, because isAutoCommit
     * reports true whenever clientSession is null.
     */
    private boolean autoCommitState = true;
    /**
     * True after a commit failed with the UnknownTransactionCommitResult label. Cleared by a
     * successful commit, by disconnect and by close.
     */
    private boolean commitPending;

    private MongoClient client;
    /**
     * Stays null when the cluster refuses to start a session. Transactions are then unavailable,
     * and commit, rollback and setAutoCommit throw feature-not-supported.
     */
    private ClientSession clientSession;
    /**
     * Reply to the buildInfo command sent during reconnect.
     */
    private Document buildInfo;
    /**
     * Default catalog name, set by the constructor and by setDefaultCatalog. reconnect uses its
     * own local variable of the same name, so reconnecting leaves this field unchanged.
     */
    private String selectedDatabase;

    public MGExecutionContext(MGDataSource dataSource, String purpose, String selectedDatabase) {
        super(dataSource, purpose);
        this.selectedDatabase = selectedDatabase;
    }

    public MongoClient getClient() {
        return client;
    }

    /**
     * May return null when no session exists. It throws while a commit outcome is unresolved, so
     * no operation runs on top of an unknown commit. In manual mode it opens a transaction if none
     * is active.
     */
    public ClientSession getClientSession() {
        if (commitPending) {
            throw new IllegalStateException("Transaction commit result is unknown. Retry Commit before executing further operations.");
        }
        if (clientSession != null && !autoCommitState && !clientSession.hasActiveTransaction()) {
            clientSession.startTransaction();
        }
        return clientSession;
    }

    public void connect(DBRProgressMonitor monitor) throws DBCException {
        connect(monitor, null, null);
    }

    /**
     * A null autoCommit falls back to the container's default. Any failure is wrapped in
     * DBCException, and context initiation is finished in every case.
     */
    public void connect(DBRProgressMonitor monitor, Boolean autoCommit, Integer txnLevel) throws DBCException {
        DBExecUtils.startContextInitiation(dataSource.getContainer());
        try {
            // This must be set before reconnect, because reconnect starts a transaction when it is
            // false.
            autoCommitState = autoCommit == null ? dataSource.getContainer().isDefaultAutoCommit() : autoCommit;
            monitor.subTask("Open cluster session");
            reconnect(monitor);

            // The bootstrap receives isAutoCommit(), which is true if no session could be opened,
            // whatever mode was requested.
            super.initContextBootstrap(monitor, isAutoCommit());

            // The context is registered with the data source only after connecting and
            // bootstrapping succeed.
            dataSource.addExecutionContext(this);
        } catch (Exception e) {
            throw new DBCException(e, this);
        } finally {
            DBExecUtils.finishContextInitiation(dataSource.getContainer());
        }
    }

    @Override
    public MGSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle) {
        return new MGSession(monitor, purpose, taskTitle, this);
    }

    @Override
    public void checkContextAlive(DBRProgressMonitor monitor) throws DBException {
        // Do nothing
    }

    /**
     * Reports connected even when client is null, for example after close.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Invalidation takes two phases: BEFORE_INVALIDATE tears the client down, and INVALIDATE
     * builds a new one and refreshes the data source. Other phases are ignored.
     */
    @Override
    public void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException {
        if (phase == DBCInvalidatePhase.BEFORE_INVALIDATE) {
            disconnect();
        }
        if (phase == DBCInvalidatePhase.INVALIDATE) {
            reconnect(monitor);
            dataSource.refreshObject(monitor);
        }
    }

    @Override
    public void close() {
        // The session is released before the client that created it, and the pending-commit flag
        // is dropped with it. Removal from the data source happens outside the lock.
        synchronized (this) {
            if (clientSession != null) {
                clientSession.close();
                clientSession = null;
            }
            commitPending = false;
            if (client != null) {
                client.close();
                client = null;
            }
            super.closeContext();
        }
        dataSource.removeExecutionContext(this);
    }

    /**
     * Closes any previous client first, so repeated calls never hold two clients. On success
     * client and buildInfo are set, and clientSession is set if the cluster allows sessions.
     */
    public void reconnect(DBRProgressMonitor monitor) throws DBException {
        disconnect();

        monitor.beginTask("Open " + dataSource.getDatabaseType() + " cluster connection", 3);

        DBPConnectionConfiguration connectionInfo = dataSource.getContainer().getActualConnectionConfiguration();
        String hostName = connectionInfo.getHostName();
        String hostPort = connectionInfo.getHostPort();
        // This local shadows the field. The database used for buildInfo comes from the data
        // source, not from this context's selection.
        String selectedDatabase = dataSource.getDefaultDatabase();

        try {
            monitor.subTask("Setting connection parameters");

            MongoCredential credential = MGUtils.getMongoCredential(dataSource, connectionInfo);
            String conURL = connectionInfo.getUrl();
            // Create Mongo client
            MongoClientSettings.Builder csBuilder = MongoClientSettings.builder();
            if (credential != null) {
                csBuilder.credential(credential);
            }
            // Retry flags are set only when the property is present; otherwise the driver's own
            // defaults stay in effect.
            if (connectionInfo.getProperty("retryReads") != null) {
                csBuilder.retryReads(CommonUtils.toBoolean(connectionInfo.getProperty("retryReads")));
            }
            if (connectionInfo.getProperty("retryWrites") != null) {
                csBuilder.retryWrites(CommonUtils.toBoolean(connectionInfo.getProperty("retryWrites")));
            }
            // The client application name is sent unless the container preference disables it.
            if (!dataSource.getContainer().getPreferenceStore().getBoolean("database.meta.client.name.disable")) {
                String appName = DBUtils.getClientApplicationName(dataSource.getContainer(), this, purpose);
                csBuilder.applicationName(appName);
            }
            csBuilder.applyToClusterSettings(builder -> {
                // The value is read in milliseconds, so "5000" means 5000 ms. Without the
                // property, MGConstants.DEF_SERVER_SELECT_TIMEOUT is used.
                if (connectionInfo.getProperty("serverSelectTimeout") != null) {
                    builder.serverSelectionTimeout(
                        CommonUtils.toInt(connectionInfo.getProperty("serverSelectTimeout")),
                        TimeUnit.MILLISECONDS
                    );
                } else {
                    builder.serverSelectionTimeout(MGConstants.DEF_SERVER_SELECT_TIMEOUT, TimeUnit.MILLISECONDS);
                }
                String replicaSet = CommonUtils.toString(connectionInfo.getProviderProperty("replicaSet"), null);
                if (!CommonUtils.isEmpty(replicaSet)) {
                    builder.requiredReplicaSetName(replicaSet);
                }
                // An explicit host list is used only when the URL is not valid. Otherwise the
                // connection string applied later provides the hosts.
                if (!MGUtils.isValidURL(conURL)) {
                    // The port falls back to MGConstants.DEFAULT_PORT when hostPort does not
                    // convert to a number.
                    ServerAddress address = new ServerAddress(hostName, CommonUtils.toInt(hostPort, MGConstants.DEFAULT_PORT));
                    log.debug("Connect to MongoDB server address [" + address + "]");
                    builder.hosts(Collections.singletonList(address));
                }
            });
            csBuilder.applyToSocketSettings(builder -> {
                if (connectionInfo.getProperty("connectTimeout") != null) {
                    builder.connectTimeout(
                        CommonUtils.toInt(connectionInfo.getProperty("connectTimeout")),
                        TimeUnit.MILLISECONDS
                    );
                }
                if (connectionInfo.getProperty("socketTimeout") != null) {
                    builder.readTimeout(
                        CommonUtils.toInt(connectionInfo.getProperty("socketTimeout")),
                        TimeUnit.MILLISECONDS
                    );
                }
            });
            // The units differ: idle time and lifetime are in seconds (so "60" means 60 s), while
            // maxWaitTime is in milliseconds.
            csBuilder.applyToConnectionPoolSettings(builder -> {
                if (connectionInfo.getProperty("maxConnectionIdleTime") != null) {
                    builder.maxConnectionIdleTime(
                        CommonUtils.toInt(connectionInfo.getProperty("maxConnectionIdleTime")),
                        TimeUnit.SECONDS
                    );
                }
                if (connectionInfo.getProperty("maxConnectionLifeTime") != null) {
                    builder.maxConnectionLifeTime(
                        CommonUtils.toInt(connectionInfo.getProperty("maxConnectionLifeTime")),
                        TimeUnit.SECONDS
                    );
                }
                if (connectionInfo.getProperty("maxWaitTime") != null) {
                    builder.maxWaitTime(
                        CommonUtils.toInt(connectionInfo.getProperty("maxWaitTime")),
                        TimeUnit.MILLISECONDS
                    );
                }
            });
            csBuilder.applyToServerSettings(builder -> {
                if (connectionInfo.getProperty("heartbeatFrequency") != null) {
                    builder.heartbeatFrequency(
                        CommonUtils.toInt(connectionInfo.getProperty("heartbeatFrequency")),
                        TimeUnit.MILLISECONDS
                    );
                }
            });

            monitor.worked(1);

            // Setup SSL connection
            DBWHandlerConfiguration sslConfig = connectionInfo.getHandler("mongo_ssl");
            // The "mongo_ssl" handler takes precedence. The data source's custom SSL configuration
            // is only consulted when that handler is absent.
            if (sslConfig == null) {
                sslConfig = dataSource.getCustomSSLConfiguration(monitor, connectionInfo);
            }
            // SSL settings are applied only when a configuration exists and is enabled.
            if (sslConfig != null && sslConfig.isEnabled()) {
                // The lambda needs an effectively final copy of the reassigned variable.
                DBWHandlerConfiguration finalSslConfig = sslConfig;
                csBuilder.applyToSslSettings(sslBuilder -> {
                    monitor.subTask("Initializing SSL");
                    sslBuilder.enabled(true);
                    boolean skipHostValidation = finalSslConfig.getBooleanProperty("sslInvalidHostNameAllowed");
                    if (skipHostValidation) {
                        sslBuilder.invalidHostNameAllowed(true);
                    }
                    // A custom trust-store context is built only when certificate or key material
                    // or the self-signed flag is present. Otherwise the driver's default SSL
                    // context is used.
                    if (CommonUtils.isNotEmpty(finalSslConfig.getSecureProperty("ssl.client.cert")) ||
                        CommonUtils.isNotEmpty(finalSslConfig.getSecureProperty("ssl.ca.cert.value")) ||
                        CommonUtils.isNotEmpty(finalSslConfig.getSecureProperty("ssl.client.key")) ||
                        finalSslConfig.getBooleanProperty("ssl.self-signed-cert"))
                    {
                        try {
                            SSLHandlerTrustStoreImpl.initializeTrustStore(monitor, dataSource, finalSslConfig);
                            SSLContext sslContext = SSLHandlerTrustStoreImpl.createTrustStoreSslContext(dataSource, finalSslConfig);
                            sslBuilder.context(sslContext);
                            log.debug("Initialized " + sslContext.getProtocol() + " protocol: " + sslContext.getProvider());
                        } catch (Exception e) {
                            log.error("Error initializing SSL trust store", e);
                        }
                    }
                });
            }

            monitor.worked(1);

            // Connect
            monitor.subTask("Creating client connection");

            // The connection string is applied after the individual settings above, so any values
            // it carries are applied on top of them.
            if (MGUtils.isValidURL(conURL)) {
                // Always use URL if possible
                ConnectionString connectionString = new ConnectionString(conURL);
                csBuilder.applyConnectionString(connectionString);
            }
            client = MongoClients.create(csBuilder.build());

            monitor.subTask("Connecting to the " + dataSource.getDatabaseType() + " server");

            // Falls back to "admin" when the data source names no default database. The buildInfo
            // command is the first round trip to the server, so connection failures surface here.
            if (CommonUtils.isEmpty(selectedDatabase)) {
                selectedDatabase = "admin";
            }
            MongoDatabase database = client.getDatabase(selectedDatabase);
            buildInfo = database.runCommand(new Document("buildInfo", 1));

            // Session failure is tolerated: clientSession stays null and the context works without
            // transactions. Causal consistency is read from the provider property
            // "casualConsistency", spelled exactly that way.
            try {
                clientSession = client.startSession(ClientSessionOptions.builder()
                    .causallyConsistent(CommonUtils.toBoolean(connectionInfo.getProviderProperty("casualConsistency")))
                    .build());
            } catch (Exception e) {
                log.debug("Sessions are not supported by cluster: " + e.getMessage());
            }
            // In manual mode the new session starts inside a transaction at once.
            if (clientSession != null && !autoCommitState) {
                // Start transaction for just established session
                clientSession.startTransaction();
            }
        } catch (Throwable e) {
            disconnect();
            throw new DBException("Error connecting to " + dataSource.getDatabaseType() + " instance [" + hostName + "]", e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Shared teardown used by reconnect, invalidation and the connect-failure path. The
     * pending-commit flag is reset because it belonged to the session being closed.
     */
    private void disconnect() {
        if (clientSession != null) {
            clientSession.close();
            clientSession = null;
        }
        commitPending = false;
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public Document getBuildInfo() {
        return buildInfo;
    }

    @Override
    public MGExecutionContext getContextDefaults() {
        return this;
    }

    public String getSelectedDatabase() {
        return selectedDatabase;
    }

    @Override
    public MGDatabase getDefaultCatalog() {
        // Returns null for an empty name; otherwise the database is looked up by name in the data
        // source.
        return CommonUtils.isEmpty(selectedDatabase) ? null : dataSource.getDatabase(selectedDatabase);
    }

    @Override
    public DBSSchema getDefaultSchema() {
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

    /**
     * Only the selected name changes and a selection event fires; the client is not reconnected.
     * catalog must be non-null, and schema is ignored.
     */
    @Override
    public void setDefaultCatalog(DBRProgressMonitor monitor, MGDatabase catalog, DBSSchema schema) throws DBCException {
        MGDatabase oldSelectedEntity = getDefaultCatalog();
        selectedDatabase = catalog.getName();
        DBUtils.fireObjectSelectionChange(oldSelectedEntity, catalog, this);
    }

    @Override
    public void setDefaultSchema(DBRProgressMonitor monitor, DBSSchema schema) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public boolean refreshDefaults(DBRProgressMonitor monitor, boolean useBootstrapSettings) throws DBException {
        return true;
    }

    /**
     * The isolation level is fixed at MGConstants.DEFAULT_TXN_ISOLATION and cannot be changed.
     */
    @Override
    public DBPTransactionIsolation getTransactionIsolation() throws DBCException {
        return MGConstants.DEFAULT_TXN_ISOLATION;
    }

    @Override
    public void setTransactionIsolation(DBRProgressMonitor monitor, DBPTransactionIsolation transactionIsolation) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public boolean isAutoCommit() throws DBCException {
        // With no session, the context always reports autocommit.
        return clientSession == null || autoCommitState;
    }

    /**
     * Switching on commits any active or pending transaction first. If that commit throws,
     * autoCommitState is unchanged, yet the finally block still reports the current state to the
     * query manager. Switching off is refused while a commit is unresolved.
     */
    @Override
    public void setAutoCommit(DBRProgressMonitor monitor, boolean autoCommit) throws DBCException {
        if (clientSession == null) {
            // Not supported
            throw new DBCFeatureNotSupportedException();
        }
        try {
            if (autoCommit) {
                commitTransaction();
            } else {
                checkCommitResolved();
                if (!clientSession.hasActiveTransaction()) {
                    clientSession.startTransaction();
                }
            }
            autoCommitState = autoCommit;
        } finally {
            QMUtils.getDefaultHandler().handleTransactionAutocommit(this, autoCommitState);
        }
    }

    @Override
    public boolean supportsSavepoints() {
        return false;
    }

    @Override
    public DBCSavepoint setSavepoint(DBRProgressMonitor monitor, String name) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public void releaseSavepoint(DBRProgressMonitor monitor, DBCSavepoint savepoint) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    /**
     * After committing, manual mode opens the next transaction at once. If the commit throws, no
     * new transaction is started and no commit event is reported.
     */
    @Override
    public void commit(DBCSession session) throws DBCException {
        if (clientSession == null) {
            // Not supported
            throw new DBCFeatureNotSupportedException();
        }
        commitTransaction();
        if (!autoCommitState) {
            clientSession.startTransaction();
        }
        QMUtils.getDefaultHandler().handleTransactionCommit(this);
    }

    /**
     * Commits when a transaction is active or an earlier commit is unresolved. Example: a commit
     * fails with UnknownTransactionCommitResult, so commitPending becomes true. The next call
     * retries the commit even if hasActiveTransaction is false, and success clears the flag. Every
     * MongoException is rethrown.
     */
    private void commitTransaction() {
        if (commitPending || clientSession.hasActiveTransaction()) {
            try {
                clientSession.commitTransaction();
                commitPending = false;
            } catch (MongoException e) {
                commitPending = e.hasErrorLabel("UnknownTransactionCommitResult");
                // A transient error without an unknown result means the transaction is gone, so it
                // is reported to the query manager as a rollback.
                if (!commitPending && e.hasErrorLabel("TransientTransactionError")) {
                    QMUtils.getDefaultHandler().handleTransactionRollback(this, null);
                }
                throw e;
            }
        }
    }

    /**
     * Guards starting or aborting a transaction while the server may already have committed the
     * previous one.
     */
    private void checkCommitResolved() throws DBCException {
        if (commitPending) {
            throw new DBCException("Transaction commit result is unknown. Retry Commit before starting or rolling back a transaction.");
        }
    }

    /**
     * The savepoint argument is only passed to the query manager. The active transaction is
     * aborted and, in manual mode, a fresh one is started.
     */
    @Override
    public void rollback(DBCSession session, DBCSavepoint savepoint) throws DBCException {
        if (clientSession == null) {
            // Not supported
            throw new DBCFeatureNotSupportedException();
        }
        checkCommitResolved();
        if (clientSession.hasActiveTransaction()) {
            clientSession.abortTransaction();
        }
        if (!autoCommitState) {
            clientSession.startTransaction();
        }
        QMUtils.getDefaultHandler().handleTransactionRollback(this, savepoint);
    }

    @Override
    public boolean isSupportsTransactions() {
        // Transaction support depends on whether reconnect managed to open a session.
        return clientSession != null;
    }

    @Override
    public DBCCachedContextDefaults getCachedDefault() {
        // Captures the selected database name as the cached catalog; the schema is always null.
        return new DBCCachedContextDefaults(selectedDatabase, null);
    }
}
