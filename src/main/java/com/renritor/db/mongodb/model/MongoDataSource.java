/*
 * Represents one MongoDB connection for the navigator and query layers. Construction registers
 * nine fixed data types, opens the main execution context and parses the server version from the
 * buildInfo document. initialize then fills the database cache and builds the data source info
 * from the connected client, and refreshObject clears the cache and the statistics flag before
 * running initialize again. Databases come either from the server's database list or, for
 * single-database connections or a failed listing, from the configured database name. Type
 * lookups, child navigation and statistics all read the shared dataTypes list and databaseCache.
 */
package com.renritor.db.mongodb.model;

import com.renritor.db.mongodb.exec.MongoExecutionContext;
import com.renritor.db.mongodb.exec.MongoSession;
import com.mongodb.MongoSocketException;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.Document;
import org.eclipse.core.runtime.IAdaptable;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPDataTypeProvider;
import org.jkiss.dbeaver.model.DBPErrorAssistant;
import org.jkiss.dbeaver.model.DBPObjectStatisticsCollector;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBPTermProvider;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.admin.sessions.DBAServerSessionManager;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.AbstractSimpleDataSource;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSDataType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;
import org.jkiss.dbeaver.model.struct.cache.BasicObjectCache;
import org.jkiss.utils.CommonUtils;
import org.osgi.framework.Version;

/**
 * MongoDB data source implementation
 */
public class MongoDataSource extends AbstractSimpleDataSource<MongoExecutionContext>
        implements DBPRefreshableObject, DBPObjectStatisticsCollector, DBPTermProvider, DBPDataTypeProvider, DBPErrorAssistant, IAdaptable {

    private static final Log log = Log.getLog(MongoDataSource.class);

    /**
     * Null when buildInfo has no version or the version cannot be parsed.
     */
    private Version serverVersion;
    private DatabaseCache databaseCache = new DatabaseCache();
    /**
     * Stays null until initialize has succeeded.
     */
    private MongoDataSourceInfo info;

    /**
     * Kept in type-ID order so that getDataType can index it by ID minus one.
     */
    private List<MGDataType> dataTypes = new ArrayList<>();
    /**
     * Set before statistics are read and cleared by refreshObject; while it is true,
     * collectObjectStatistics does nothing unless forced.
     */
    private boolean hasStatistics;


    /**
     * Loads the database list once and serves it from cache until clearCache; getDatabase looks
     * entries up by name.
     */
    class DatabaseCache extends BasicObjectCache<MongoDataSource, MGDatabase> {
        @NotNull
        @Override
        public List<MGDatabase> getAllObjects(@NotNull DBRProgressMonitor monitor, @Nullable MongoDataSource dataSource) throws DBException {
            // Once the cache is full, no server call is made.
            if (!isFullyCached()) {
                List<MGDatabase> databaseList = new ArrayList<>();
                // This branch reads the actual connection configuration, while the failure
                // fallback below reads the plain connection configuration.
                DBPConnectionConfiguration configuration = getContainer().getActualConnectionConfiguration();
                //If single database connect
                if (!CommonUtils.getBoolean(configuration.getProviderProperty("showAllDatabases"), true) && !CommonUtils.isEmpty(configuration.getDatabaseName())) {
                    // Only one database is listed when showAllDatabases is explicitly false and a
                    // database name is set; the property counts as true when absent.
                    databaseList.add(new MGDatabase(dataSource, configuration.getDatabaseName()));
                } else {
                    //If all database connect
                    try {
                        // A short-lived meta session is opened only to list names, and
                        // try-with-resources closes it before the cache is filled.
                        try (MongoSession session = (MongoSession) DBUtils.openMetaSession(monitor, MongoDataSource.this, "Read databases")) {
                            Iterable<String> databaseNames = session.getExecutionContext().getClient().listDatabaseNames();
                            for (String dbName : databaseNames) {
                                MGDatabase db = new MGDatabase(dataSource, dbName);
                                databaseList.add(db);
                            }
                        }
                    } catch (Exception e) {
                        assert dataSource != null;
                        String databaseName = dataSource.getContainer().getConnectionConfiguration().getDatabaseName();
                        // After any listing failure, the configured database name becomes the only
                        // entry; with no name configured, the original exception is rethrown.
                        if (CommonUtils.isEmpty(databaseName)) {
                            throw e;
                        }
                        log.debug("Can't read database list", e);
                        databaseList.add(new MGDatabase(dataSource, databaseName));
                    }
                }

                // Both branches store their list here, and later calls return it from the cache.
                setCache(databaseList);
            }
            return getCachedObjects();
        }
    }

    public MongoDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container)
            throws DBException {
        super(container);
        DBPConnectionConfiguration connectionInfo = getContainer().getConnectionConfiguration();

        // Type IDs are positions in this list, starting from 1
        dataTypes.add(new MGDataType(this, 1, "ObjectId", "objectId"));
        dataTypes.add(new MGDataType(this, 2, "Document", "document"));
        dataTypes.add(new MGDataType(this, 3, "String", "string"));
        dataTypes.add(new MGDataType(this, 4, "Number", "number"));
        dataTypes.add(new MGDataType(this, 5, "Boolean", "boolean"));
        dataTypes.add(new MGDataType(this, 6, "Timestamp", "date"));
        dataTypes.add(new MGDataType(this, 7, "Binary", "byte[]"));
        dataTypes.add(new MGDataType(this, 8, "List", "array"));
        dataTypes.add(new MGDataType(this, 9, "Object", "object")); // generic object

        // The main context opens on the configured database name and connects during construction,
        // before buildInfo is read from it.
        this.executionContext = new MongoExecutionContext(this, "Main MongoDB Connection", connectionInfo.getDatabaseName());
        this.executionContext.connect(monitor);

        Document buildInfo = this.executionContext.getBuildInfo();
        Object version = buildInfo.get("version");
        if (version != null) {
            // The pattern deletes everything from the first character that is neither a digit nor
            // a dot, so "4.4.6-rc1" becomes "4.4.6".
            try {
                // A suffix such as "-rc1" is cut off first. A version that cannot be parsed only
                // leaves serverVersion null, which makes every isServerVersionAtLeast check false.
                this.serverVersion = new Version(CommonUtils.toString(version).replaceAll("[^\\d.].*", ""));
            } catch (Exception e) {
                log.debug("Can't extract MongoDB server version", e);
            }
        }
    }

    public Version getServerVersion() {
        return serverVersion;
    }

    /**
     * Compares only major and minor. For a 4.2.x server, (4, 0) and (4, 2) return true, (4, 4) and
     * (5, 0) return false, and (3, 9) returns true because a higher major passes regardless of
     * minor.
     */
    public boolean isServerVersionAtLeast(int major, int minor) {
        if (serverVersion == null) {
            return false;
        }
        if (serverVersion.getMajor() < major) {
            return false;
        }
        if (serverVersion.getMajor() == major && serverVersion.getMinor() < minor) {
            return false;
        }
        return true;
    }

    @Override
    public MongoExecutionContext getExecutionContext() {
        return executionContext;
    }

    public DatabaseCache getDatabaseCache() {
        return databaseCache;
    }

    public MongoDatabase getAdminDatabase(MongoSession session) throws DBCException {
        // Uses the client of the given session's context, not the main context's client.
        MongoDatabase database = session.getExecutionContext().getClient().getDatabase("admin"); //$NON-NLS-1$
        if (database == null) {
            throw new DBCException("Admin database nto found");
        }
        return database;
    }

    @Association
    public Collection<MGDatabase> getDatabases() {
        // Does not load anything; it returns only what getAllObjects has already cached.
        return databaseCache.getCachedObjects();
    }

    public MGDatabase getDatabase(String name) {
        return databaseCache.getCachedObject(name);
    }

    @NotNull
    @Override
    public DBPDataSourceInfo getInfo() {
        return info;
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        return null;
    }

    @NotNull
    @Override
    public MongoExecutionContext openIsolatedContext(@NotNull DBRProgressMonitor monitor, @NotNull String purpose, @Nullable DBCExecutionContext initFrom) throws DBException
    {
        // An isolated context starts on the database selected in initFrom when initFrom is a
        // MongoDB context, otherwise on the main context's selected database. It is connected
        // before being returned.
        MongoExecutionContext context = new MongoExecutionContext(this, purpose,
            initFrom instanceof MongoExecutionContext ? ((MongoExecutionContext) initFrom).getSelectedDatabase() : getDefaultDatabase());
        context.connect(monitor);
        return context;
    }

    @Override
    public void initialize(@NotNull DBRProgressMonitor monitor) throws DBException {
        try {
            // The database list is read before the info object is built, and a failure in either
            // step is wrapped in a DBException.
            databaseCache.getAllObjects(monitor, this);

            this.info = new MongoDataSourceInfo(this.executionContext.getClient());
        } catch (Exception e) {
            throw new DBException("Error initializing MongoDB context", e);
        }
    }

    @Override
    public DBSObject refreshObject(@NotNull DBRProgressMonitor monitor) throws DBException
    {
        // Clearing the cache makes initialize read the database list from the server again, and
        // resetting hasStatistics lets the next collectObjectStatistics call read statistics
        // again.
        databaseCache.clearCache();
        hasStatistics = false;

        initialize(monitor);

        return this;
    }

    public String getDefaultDatabase() {
        // Reflects the main execution context's current selection rather than the connection
        // configuration.
        return this.executionContext.getSelectedDatabase();
    }

    ///////////////////////////////////////////////////////
    // IAdaptable

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Only the server session manager adapter is provided, as a new MGOperationManager on each
        // call; every other adapter type, the structure assistant included, yields null.
        if (adapter == DBSStructureAssistant.class) {
            return null;
        } else if (adapter == DBAServerSessionManager.class) {
            return adapter.cast(new MGOperationManager(this));
        }

        return null;
    }

    @Override
    public String getObjectTypeTerm(String path, String objectType, boolean multiple)
    {
        // Maps "cluster" and "keyspace" to display terms and adds an "s" when multiple is set, as
        // in "Clusters"; any other object type gives null.
        String term = null;
        if ("cluster".equals(objectType)) {
            term = "Cluster";
        } else if ("keyspace".equals(objectType)) {
            term = "Keyspace";
        }
        if (term != null && multiple) {
            term += "s";
        }
        return term;
    }

    @Override
    public SQLDialect getSQLDialect()
    {
        return MongoSQLDialect.INSTANCE;
    }

    ///////////////////////////////////////////////////////
    // Children

    @Override
    public Collection<? extends DBSObject> getChildren(@NotNull DBRProgressMonitor monitor) throws DBException {
        return getDatabases();
    }

    @Override
    public DBSObject getChild(@NotNull DBRProgressMonitor monitor, @NotNull String childName) throws DBException {
        return getDatabase(childName);
    }

    @Override
    public Class<? extends DBSObject> getChildType(@NotNull DBRProgressMonitor monitor) throws DBException {
        return MGDatabase.class;
    }

    @Override
    public void cacheStructure(@NotNull DBRProgressMonitor monitor, int scope) throws DBException {

    }

    @NotNull
    @Override
    public DBPDataKind resolveDataKind(@NotNull String typeName, int typeID) {
        // Cases follow the IDs registered in the constructor. IDs 1 (ObjectId) and 3 are both
        // treated as strings, and 9 or any unknown ID falls through to OBJECT.
        switch (typeID) {
            case 1:
                return DBPDataKind.STRING;
            case 2:
                return DBPDataKind.DOCUMENT;
            case 3:
                return DBPDataKind.STRING;
            case 4:
                return DBPDataKind.NUMERIC;
            case 5:
                return DBPDataKind.BOOLEAN;
            case 6:
                return DBPDataKind.DATETIME;
            case 7:
                return DBPDataKind.BINARY;
            case 8:
                return DBPDataKind.ARRAY;
            default:
                return DBPDataKind.OBJECT;
        }
    }

    @Override
    public MGDataType resolveDataType(@NotNull DBRProgressMonitor monitor, @NotNull String typeFullName) throws DBException {
        // The name match is exact and case-sensitive through getLocalDataType.
        MGDataType dataType = getLocalDataType(typeFullName);
        // Document type is not resolved by name
        if (dataType != null && dataType.getTypeID() != 2) {
            return dataType;
        }
        return null;
    }

    @Override
    public Collection<MGDataType> getLocalDataTypes() {
        return dataTypes;
    }

    @Override
    public MGDataType getLocalDataType(String typeName) {
        // Linear scan that compares display names exactly and returns null when none matches.
        for (MGDataType type : dataTypes) {
            if (type.getName().equals(typeName)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public DBSDataType getLocalDataType(int typeID) {
        for (MGDataType type : dataTypes) {
            if (type.getTypeID() == typeID) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches JS names such as "array" or "date"; an unknown or null name falls back to type 9,
     * Object, instead of returning null.
     */
    public MGDataType getDataTypeByJS(String typeName) {
        for (MGDataType type : dataTypes) {
            if (type.getJsName().equals(typeName)) {
                return type;
            }
        }
        return getDataType(9);
    }

    public MGDataType getDataType(int valueType) {
        // Indexes directly by ID minus one, so getDataType(8) is the List type, and 0 or any value
        // above 9 throws IndexOutOfBoundsException.
        return dataTypes.get(valueType - 1);
    }

    @Override
    public String getDefaultDataTypeName(@NotNull DBPDataKind dataKind) {
        // Every data kind maps to String.
        return "String";
    }

    @Override
    public ErrorType discoverErrorType(@NotNull Throwable error) {
        // Only a MongoSocketException as the direct cause counts as a lost connection; the error
        // itself and deeper causes are not checked.
        if (error.getCause() instanceof MongoSocketException) {
            return ErrorType.CONNECTION_LOST;
        }
        return ErrorType.NORMAL;
    }

    @Nullable
    @Override
    public ErrorPosition[] getErrorPosition(@NotNull DBRProgressMonitor monitor, @NotNull DBCExecutionContext context, @NotNull String query, @NotNull Throwable error) {
        return null;
    }

    @Override
    public boolean isStatisticsCollected() {
        return hasStatistics;
    }

    @Override
    public void collectObjectStatistics(DBRProgressMonitor monitor, boolean totalSizeOnly, boolean forceRefresh) throws DBException {
        if (hasStatistics && !forceRefresh) {
            return;
        }
        // The flag is set before reading, so a database whose statistics fail is only logged at
        // debug level and is not retried until a forced call or refreshObject.
        this.hasStatistics = true;
        // getDatabases returns only cached entries, so databases not yet loaded are skipped.
        for (MGDatabase db : getDatabases()) {
            try {
                db.readStatistics(monitor);
            } catch (DBException e) {
                log.debug(e);
            }
        }
    }

}
