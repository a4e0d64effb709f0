/*
 * Forwards the MongoDB driver's own java.util.logging output into the plugin log, and supplies the
 * driver-specific settings shown for a connection. getConnectionURL uses the URL from the
 * configuration when one is set, and otherwise builds one from the host, port and database.
 * openDataSource passes the monitor and container to a new data source object. Beyond the static
 * log, the provider keeps no state. The only shared state it changes is the JVM-wide "org.mongodb"
 * logger, which its constructor modifies.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.model.MGDataSourceMongoDB;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceProvider;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.PropertyDescriptor;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Registers the MongoDB connection properties, builds a fallback connection URL, and opens a
 * MGDataSourceMongoDB for a container.
 */
public class MongoDataSourceProvider implements DBPDataSourceProvider {

    /**
     * Written to by the handler the constructor installs, so driver messages appear in the plugin
     * log at debug level.
     */
    private static final Log log = Log.getLog(MongoDataSourceProvider.class);

    public MongoDataSourceProvider() {
        // Logger.getLogger returns one logger per name for the whole JVM, so the handler added
        // below stays attached for the life of the process, and each construction adds one more.
        Logger mongoLogger = Logger.getLogger("org.mongodb");
        mongoLogger.getHandlers();
        // Each record received becomes "MONGO <level>: <message>". For example, a WARNING record
        // "Connection refused" is logged as "MONGO WARNING: Connection refused". getMessage
        // returns the raw text, so any {0}-style parameters are not filled in.
        mongoLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.debug("MONGO " + record.getLevel().getName() + ": " + record.getMessage());
            }

            @Override
            public void flush() {

            }

            @Override
            public void close() throws SecurityException {

            }
        });
        // The logger itself filters by this level, so only WARNING and SEVERE records ever reach
        // publish.
        mongoLogger.setLevel(Level.WARNING);
    }

    @Override
    public void init(@NotNull DBPPlatform platform) {

    }

    @Override
    public long getFeatures() {
        return 2L;
    }

    @Override
    public DBPPropertyDescriptor[] getConnectionProperties(DBRProgressMonitor monitor, DBPDriver driver, DBPDataSourceContainer dataSourceContainer, DBPConnectionConfiguration connectionInfo) throws DBException {
        // None of the four arguments is read, so every call builds the same fresh array whatever
        // the driver or configuration. Only two entries carry a default. serverSelectTimeout uses
        // MongoConstants.DEF_SERVER_SELECT_TIMEOUT, converted to a string, and socketKeepAlive
        // uses Boolean true. Every other entry has a null default, and all of them pass false for
        // the sixth argument.
        return new DBPPropertyDescriptor[] {
            new PropertyDescriptor("Connection", "serverSelectTimeout", "Server Select Timeout", "The server select timeout in milliseconds.", Long.class, false, String.valueOf(MongoConstants.DEF_SERVER_SELECT_TIMEOUT), null, true),
            new PropertyDescriptor("Connection", "connectTimeout", "Connect Timeout", "The connection timeout in milliseconds.", Long.class, false, null, null, true),
            new PropertyDescriptor("Connection", "socketTimeout", "Socket Timeout", "The socket timeout in milliseconds.", Long.class, false, null, null, true),
            new PropertyDescriptor("Connection", "socketKeepAlive", "Socket Keep Alive", "This flag controls the socket keep alive feature that keeps a connection alive through firewalls.", Boolean.class, false, true, null, true),
            new PropertyDescriptor("Connection", "maxConnectionIdleTime", "Max Connection Idle Time", "The maximum idle time of a pooled connection.", Long.class, false, null, null, true),
            new PropertyDescriptor("Connection", "maxConnectionLifeTime", "Max Connection Life Time", "The maximum life time of a pooled connection.", Long.class, false, null, null, true),
            new PropertyDescriptor("Connection", "maxWaitTime", "Max Wait Time", "The maximum wait time in milliseconds that a thread may wait for a connection to become available.", Long.class, false, null, null, true),
            new PropertyDescriptor("Connection", "singleNodeMode", "Single node mode", "Forces single mode node if there is just one server node configured.\nMakes sense in case of SSH tunnels.", Boolean.class, false, null, null, true),

            new PropertyDescriptor("Heartbeat", "heartbeatConnectTimeout", "Heartbeat Connect Timeout", "The connect timeout for connections used for the cluster heartbeat.", Long.class, false, null, null, true),
            new PropertyDescriptor("Heartbeat", "heartbeatSocketTimeout", "Heartbeat Socket Timeout", "The socket timeout for connections used for the cluster heartbeat.", Long.class, false, null, null, true),
            new PropertyDescriptor("Heartbeat", "heartbeatFrequency", "Heartbeat Frequency", "The heartbeat frequency.", Integer.class, false, null, null, true),

            new PropertyDescriptor("Miscellaneous", "forceClientSideJS", "Use client-side JavaScript", "Forces client-side JavaScript processing.\nBy default client-side processing enabled only for MongoDB 4.2+.", Boolean.class, false, null, null, true),
        };
    }

    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        // A URL entered by the user wins outright; a URL is composed only when this one is null or
        // empty.
        String url = connectionInfo.getUrl();
        if (!CommonUtils.isEmpty(url)) {
            return url;
        }
        // Make mongo URL
        return "mongo://" + connectionInfo.getHostName() +
            ":" + connectionInfo.getHostPort() + "/" + connectionInfo.getDatabaseName();
    }

    /**
     * Every call creates a new MGDataSourceMongoDB, and the provider keeps no reference to it.
     */
    @NotNull
    @Override
    public DBPDataSource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        return new MGDataSourceMongoDB(monitor, container);
    }

}
