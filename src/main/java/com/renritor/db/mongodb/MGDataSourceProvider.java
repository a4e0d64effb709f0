/*
 * Base provider behind the concrete providers: subclasses only supply openDataSource, and
 * optionally extend the property list. It sends the driver's java.util.logging output into the
 * platform log, once per JVM. It also builds the descriptor list for the connection dialog, makes
 * a URL from host, port and database when none is set, and answers "targetAddress" queries.
 * MGSwitchingDataSourceProvider wraps one of these and forwards most calls to it.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.internal.MGMessages;
import com.renritor.db.mongodb.model.MGDataSource;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPInformationProvider;
import org.jkiss.dbeaver.model.DBPObject;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceProvider;
import org.jkiss.dbeaver.model.impl.PropertyDescriptor;
import org.jkiss.dbeaver.model.net.DBWUtils;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Datasource provider
 */
public abstract class MGDataSourceProvider<DATASOURCE extends MGDataSource> extends AbstractDataSourceProvider<DATASOURCE>
    implements DBPInformationProvider {

    private static final Log log = Log.getLog(MGDataSourceProvider.class);
    /**
     * Static, so one flag is shared by every instance of every subclass in the JVM.
     */
    private static final AtomicBoolean mongoLoggerSetUp = new AtomicBoolean();

    protected MGDataSourceProvider(Class<? extends DATASOURCE> dsClass) {
        // The raw cast lets a Class of a subtype reach a superclass constructor that expects
        // Class<DATASOURCE>.
        super((Class) dsClass);

        // Setup logging
        Logger mongoLogger = Logger.getLogger("org.mongodb");
        // Logger.getLogger returns the one JVM-wide "org.mongodb" logger, so only the first
        // provider instance constructed adds the handler, and a record is forwarded once.
        if (mongoLoggerSetUp.getAndSet(true)) {
            return;
        }
        // Each record becomes one debug line such as "MONGO WARNING: <text>", using the raw
        // message without parameter substitution.
        mongoLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.debug("MONGO " + record.getLevel().getName() + ": " + record.getMessage());
            }

            // Nothing is buffered, so flush and close have no work to do.
            @Override
            public void flush() {

            }

            @Override
            public void close() throws SecurityException {

            }
        });
        // Records below WARNING are discarded at the logger, so debug output is not flooded with
        // driver chatter.
        mongoLogger.setLevel(Level.WARNING);
    }

    /**
     * No platform state is kept, so there is nothing to initialise.
     */
    @Override
    public void init(DBPPlatform platform) {

    }

    @Override
    public long getFeatures() {
        return 2L;
    }

    /**
     * Builds a new array of eleven descriptors on every call: ten in the Connection category and
     * one in Heartbeat. The arguments are not used, so every connection gets the same list. Show
     * all databases and both retry options default to true, the server select timeout defaults to
     * "5000", and the rest have no default.
     */
    @Override
    public DBPPropertyDescriptor[] getConnectionProperties(
        DBRProgressMonitor monitor,
        DBPDriver driver,
        DBPDataSourceContainer dataSourceContainer,
        DBPConnectionConfiguration connectionInfo)
        throws DBException {

        return new DBPPropertyDescriptor[]{
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_SHOW_ALL_DATABASES, MGMessages.prop_show_all_databases, MGMessages.prop_show_all_databases_tip, Boolean.class, true, true, null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_SERVER_SELECT_TIMEOUT, "Server Select Timeout", "The server select timeout in milliseconds.", Long.class, false, String.valueOf(MGConstants.DEF_SERVER_SELECT_TIMEOUT), null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_CONNECT_TIMEOUT, "Connect Timeout", "The connection timeout in milliseconds.", Long.class, false, null, null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_SOCKET_TIMEOUT, "Socket Timeout", "The socket timeout in milliseconds.", Long.class, false, null, null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_MAX_CONNECTION_IDLE_TIME, "Max Connection Idle Time", "The maximum idle time of a pooled connection.", Long.class, false, null, null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_MAX_CONNECTION_LIFE_TIME, "Max Connection Life Time", "The maximum life time of a pooled connection.", Long.class, false, null, null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_MAX_WAIT_TIME, "Max Wait Time", "The maximum wait time in milliseconds that a thread may wait for a connection to become available.", Long.class, false, null, null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_SINGLE_NODE_MODE, "Single node mode", "Forces single mode node if there is just one server node configured.\nMakes sense in case of SSH tunnels.", Boolean.class, false, null, null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_RETRY_WRITES, "Retry Writes", "Allows the driver to automatically retry certain write operations a single time if they encounter network errors, or if they cannot find a healthy primary in the replica sets or sharded cluster.", Boolean.class, false, Boolean.TRUE, null, true),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_CONNECTION, MGConstants.PROP_RETRY_READS, "Retry Reads", "Allows the driver to automatically retry certain read operations a single time if they encounter certain network or server errors.", Boolean.class, false, Boolean.TRUE, null, true),

            new PropertyDescriptor(MGConstants.PROP_CATEGORY_HEARTBEAT, MGConstants.PROP_HEARTBEAT_FREQUENCY, "Heartbeat Frequency", "The heartbeat frequency.", Integer.class, false, null, null, true),
        };
    }

    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        final String url = connectionInfo.getUrl();

        // An explicit URL always wins over the host fields.
        if (!CommonUtils.isEmpty(url)) {
            return url;
        }

        return MGConstants.LEGACY_URL_PREFIX + connectionInfo.getHostName() + ":" + connectionInfo.getHostPort() + "/" + connectionInfo.getDatabaseName();
    }

    @Override
    public String getObjectInformation(DBPObject object, String infoType) {
        // The instanceof test runs first, so infoType is only dereferenced for container objects.
        if (object instanceof DBPDataSourceContainer ds && infoType.equals("targetAddress")) {
            final DBPConnectionConfiguration connectionInfo = ds.getConnectionConfiguration();
            final String url = connectionInfo.getUrl();
            if (!CommonUtils.isEmpty(url)) {
                // Host names parsed from the URL are joined with ", ", so hosts a and b give "a,
                // b".
                String[] hostnames = MGUtils.getHostnamesFromURL(url);
                if (!ArrayUtils.isEmpty(hostnames)) {
                    // Return hostnames
                    return String.join(", ", hostnames);
                }

                // A URL that yields no host names is shown as-is, unless it has the legacy prefix;
                // in that case it falls through to host and port from the configuration.
                if (!url.startsWith(MGConstants.LEGACY_URL_PREFIX)) {
                    return url;
                }
            }

            // The host comes from DBWUtils, which may substitute the tunnel target, while the port
            // is the configured one.
            return DBWUtils.getTargetTunnelHostName(ds, connectionInfo) + ":" + connectionInfo.getHostPort();
        }
        // Any other object or info type has no answer here.
        return null;
    }
}
