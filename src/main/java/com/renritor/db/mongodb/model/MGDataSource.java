/*
 * Connects to a Mongo-protocol server and presents it as a document data source. The constructor
 * builds the fixed type table and a Gson serializer, opens the main execution context and reads
 * the server version from the build info. initialize then fills the database and global-user
 * caches and builds the source info. refreshObject clears both caches and the statistics flag
 * before calling initialize again. Documents move as JSON: serializeDocument unwraps values and
 * writes them through Gson, while deserializeDocument parses with the driver and rewraps ObjectId
 * and UUID values. Subclasses supply the database type and eval support, and may override feature
 * flags, the auth mechanism, SSL setup and user creation.
 */
package com.renritor.db.mongodb.model;

import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.exec.MGExecutionContext;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.model.NoSQLDataSource;
import com.renritor.model.document.DocumentDataManager;
import com.renritor.model.document.data.DBDocumentElement;
import com.renritor.model.document.data.DBMapValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.BasicDBObject;
import com.mongodb.ConnectionString;
import com.mongodb.MongoSocketException;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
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
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.exec.output.DBCServerOutputReader;
import org.jkiss.dbeaver.model.impl.AsyncServerOutputReader;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;
import org.jkiss.dbeaver.model.struct.cache.BasicObjectCache;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;
import org.osgi.framework.Version;

/**
 * getDatabaseType and supportsDecimal128 are called from this class's constructor, which runs
 * before any subclass constructor, so overrides must return constants rather than read subclass
 * fields.
 */
public abstract class MGDataSource extends NoSQLDataSource<MGExecutionContext>
    implements DocumentDataManager<MGDataSource, Map<String, Object>>, DBPRefreshableObject, DBPObjectStatisticsCollector, DBPTermProvider, DBPDataTypeProvider,
    DBPErrorAssistant
{

    private static final Log log = Log.getLog(MGDataSource.class);

    /**
     * Built once in the constructor; pretty-printing, no HTML escaping and explicit nulls apply to
     * every document written by serializeDocument.
     */
    private final Gson gson;

    /**
     * Stays null when the build info has no version or it can't be parsed; isServerVersionAtLeast
     * then lets every check pass.
     */
    private Version serverVersion;
    private final DatabaseCache databaseCache = new DatabaseCache();
    /**
     * Null until initialize runs, so getInfo returns null before then.
     */
    private MGDataSourceInfo info;
    private final List<MGDataType> dataTypes = new ArrayList<>();
    private final GlobalUsersCache globalUsersCache = new GlobalUsersCache();

    /**
     * Set before the databases are read, so a read that fails for some database still counts as
     * collected; only refreshObject or a forced collect resets the effect.
     */
    private boolean hasStatistics;

    protected MGDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException
    {
        super(container);

        DBPConnectionConfiguration connectionInfo = getContainer().getConnectionConfiguration();

        // These IDs are the ones resolveDataKind switches on and getLocalDataType(int) searches;
        // ID 11 has no case there and maps to ANY, and it is also the fallback of getDataTypeByJS.
        dataTypes.add(new MGDataType(this, 1, "ObjectId", "objectId"));
        dataTypes.add(new MGDataType(this, 2, "Document", "document"));
        dataTypes.add(new MGDataType(this, 3, "String", "string"));
        dataTypes.add(new MGDataType(this, 4, "Number", "number"));
        dataTypes.add(new MGDataType(this, 7, "Boolean", "boolean"));
        dataTypes.add(new MGDataType(this, 8, "Timestamp", "date"));
        dataTypes.add(new MGDataType(this, 9, "Binary", "byte[]"));
        dataTypes.add(new MGDataType(this, 10, "List", "array"));
        dataTypes.add(new MGDataType(this, 11, "Object", "object"));

        GsonBuilder gsonBuilder = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(ObjectId.class, MGTypeConverters.ObjectIdTypeAdapter.INSTANCE)
            .registerTypeAdapter(Binary.class, MGTypeConverters.UUIDTypeAdapter.INSTANCE)
            .registerTypeAdapter(Date.class, new MGTypeConverters.ISODateTypeConverter())
            .registerTypeAdapter(BsonTimestamp.class, new MGTypeConverters.BsonTimestampConverter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .disableHtmlEscaping()
            .serializeNulls();
        // Decides whether Decimal128 values get their own Gson adapter; subclasses that return
        // false leave them to Gson's default handling.
        if (supportsDecimal128()) {
            gsonBuilder.registerTypeAdapter(Decimal128.class, new MGTypeConverters.Decimal128TypeConverter());
        }
        gson = gsonBuilder.create();

        String defDatabase = connectionInfo.getDatabaseName();
        String url = connectionInfo.getUrl();
        // For a valid URL, credentials are merged in before the database is read back out of it; a
        // parse failure is only logged and the configured database name stays in use.
        if (MGUtils.isValidURL(url)) {
            url = MGUtils.transformURL(MGUtils.getMongoCredential(this, connectionInfo), url);
            try {
                defDatabase = new ConnectionString(url).getDatabase();
            } catch (Throwable e) {
                log.debug("Bad mongo URL", e);
            }
        }
        // The context name includes the database type; its default database is whatever the parsed
        // URL names, or the configured name when the URL was not valid or failed to parse.
        this.executionContext = new MGExecutionContext(this, "Main " + getDatabaseType() + " Connection", defDatabase);

        DBExecUtils.tryOpenContext(this.executionContext, ctx -> ((MGExecutionContext) ctx).connect(monitor));

        // Fetch server version
        Document buildInfo = this.executionContext.getBuildInfo();
        Object version = buildInfo.get("version");
        if (version != null) {
            try {
                // Characters other than digits and dots are stripped before parsing, e.g.
                // "4.4.6-ent" becomes "4.4.6"; a value that still fails to parse only leaves
                // serverVersion null.
                this.serverVersion = new Version(CommonUtils.toString(version).replaceAll("[^\\d.]", ""));
            } catch (Exception e) {
                log.debug("Can't extract " + getDatabaseType() + " server version", e);
            }
        }
    }

    public Version getServerVersion() {
        return serverVersion;
    }

    /**
     * Compares major, then minor; the patch level is ignored. With server 4.2, (4,4) fails on the
     * minor, (3,9) passes because the major is higher, and (5,0) fails on the major.
     */
    public boolean isServerVersionAtLeast(int major, int minor) {
        if (serverVersion == null) {
            return true;
        }
        if (serverVersion.getMajor() < major) {
            return false;
        } else if (serverVersion.getMajor() == major && serverVersion.getMinor() < minor) {
            return false;
        }
        return true;
    }

    public MGExecutionContext getExecutionContext() {
        return this.executionContext;
    }

    public DatabaseCache getDatabaseCache() {
        return databaseCache;
    }

    public GlobalUsersCache getGlobalUsersCache() {
        return globalUsersCache;
    }

    /**
     * Goes through the session's own client, so the admin database belongs to whichever context
     * opened that session.
     */
    public MongoDatabase getAdminDatabase(MGSession session) throws DBCException {
        return session.getExecutionContext().getClient().getDatabase("admin");
    }

    @Association
    public Collection<MGDatabase> getDatabases() {
        return databaseCache.getCachedObjects();
    }

    public MGDatabase getDatabase(String name) {
        return databaseCache.getCachedObject(name);
    }

    @Association
    public Collection<MGUser> getGlobalUsers() {
        return globalUsersCache.getCachedObjects();
    }

    public MGUser getGlobalUser(String name) {
        return globalUsersCache.getCachedObject(name);
    }

    @Override
    public DBPDataSourceInfo getInfo() {
        return info;
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        // Only the document-data-source flag is answered; any other feature ID gives null.
        switch (featureId) {
            case "datasource.document-data-source":
                return Boolean.TRUE;
        }
        return null;
    }

    @NotNull
    @Override
    public MGExecutionContext openIsolatedContext(@NotNull DBRProgressMonitor monitor, @NotNull String purpose, DBCExecutionContext initFrom) throws DBException {
        // The new context starts on the database selected in initFrom when that is a Mongo
        // context, otherwise on the main context's current database, and it is connected before it
        // is returned.
        MGExecutionContext context = new MGExecutionContext(this, purpose,
            initFrom instanceof MGExecutionContext ? ((MGExecutionContext) initFrom).getSelectedDatabase() : getDefaultDatabase());

        DBExecUtils.tryOpenContext(context, ctx -> ((MGExecutionContext) ctx).connect(monitor));

        return context;
    }


    @Override
    public void initialize(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Databases are read before users, and info is built only after both; any exception here
        // is rethrown wrapped, with the database type in the message.
        try {
            this.databaseCache.getAllObjects(monitor, this);
            this.globalUsersCache.getAllObjects(monitor, this);

            this.info = new MGDataSourceInfo(this, executionContext.getClient());
        } catch (Exception e) {
            throw new DBException("Error initializing " + getDatabaseType() + " context", e);
        }
    }

    @Nullable
    @Override
    public DBSObject refreshObject(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Clearing both caches makes initialize re-read them instead of returning cached lists;
        // the statistics flag is reset so the next collect reads again.
        this.databaseCache.clearCache();
        this.globalUsersCache.clearCache();

        this.hasStatistics = false;

        this.initialize(monitor);
        return this;
    }

    @Override
    public String getDefaultDatabase() {
        // Follows the database the main context has selected now, not the one fixed at connection
        // time.
        return getExecutionContext().getSelectedDatabase();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // No structure assistant is offered; each request for a session manager or an output
        // reader builds a new instance.
        if (adapter == DBSStructureAssistant.class) {
            return null;
        } else if (adapter == DBAServerSessionManager.class) {
            return adapter.cast(new MGOperationManager(this));
        }
        if (adapter == DBCServerOutputReader.class) {
            return adapter.cast(new AsyncServerOutputReader());
        }
        return null;
    }

    @Override
    public String getObjectTypeTerm(String path, String objectType, boolean multiple) {
        String term = null;
        if ("cluster".equals(objectType)) {
            term = "Cluster";
        } else if ("keyspace".equals(objectType)) {
            term = "Keyspace";
        }
        if (term != null && multiple) {
            term = term + "s";
        }
        return term;
    }

    @Override
    public MGSQLDialect getSQLDialect() {
        return MGSQLDialect.INSTANCE;
    }

    @Nullable
    @Override
    public Collection<? extends DBSObject> getChildren(@NotNull DBRProgressMonitor monitor) throws DBException {
        return getDatabases();
    }

    @Nullable
    @Override
    public DBSObject getChild(@NotNull DBRProgressMonitor monitor, @NotNull String childName) throws DBException {
        return getDatabase(childName);
    }

    @Nullable
    @Override
    public Class<? extends DBSObject> getPrimaryChildType(@NotNull DBRProgressMonitor monitor) throws DBException {
        return MGDatabase.class;
    }

    @Override
    public void cacheStructure(@NotNull DBRProgressMonitor monitor, int scope) throws DBException {

    }


    @NotNull
    @Override
    public DBPDataKind resolveDataKind(@Nullable String typeName, int typeID) {
        // Keyed on the IDs in dataTypes; 11 (Object) and any unknown ID fall through to ANY.
        switch (typeID) {
            case 1:
                return DBPDataKind.ROWID;
            case 2:
                return DBPDataKind.DOCUMENT;
            case 3:
                return DBPDataKind.STRING;
            case 4:
                return DBPDataKind.NUMERIC;
            case 7:
                return DBPDataKind.BOOLEAN;
            case 8:
                return DBPDataKind.DATETIME;
            case 9:
                return DBPDataKind.BINARY;
            case 10:
                return DBPDataKind.ARRAY;
        }
        return DBPDataKind.ANY;
    }

    @Nullable
    @Override
    public MGDataType resolveDataType(@NotNull DBRProgressMonitor monitor, @NotNull String typeFullName) throws DBException {
        // Names are matched exactly and case-sensitively against the display names, so "String"
        // matches but "string" does not.
        MGDataType dataType = getLocalDataType(typeFullName);
        // Document type is not resolved by name
        if (dataType == null || dataType.getTypeID() == 2) {
            return null;
        }
        return dataType;
    }

    @NotNull
    @Override
    public Collection<MGDataType> getLocalDataTypes() {
        // Returns the live list itself, so any change made through it affects every lookup.
        return dataTypes;
    }

    @Nullable
    @Override
    public MGDataType getLocalDataType(String typeName) {
        for (MGDataType type : dataTypes) {
            if (type.getName().equals(typeName)) {
                return type;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public MGDataType getLocalDataType(int typeID) {
        for (MGDataType type : dataTypes) {
            if (type.getTypeID() == typeID) {
                return type;
            }
        }
        return null;
    }

    @Nullable
    public MGDataType getDataTypeByJS(String typeName) {
        for (MGDataType type : dataTypes) {
            // Matches the lowercase JS names such as "array" or "byte[]"; an unmatched name,
            // including null, gives the Object type (ID 11) instead of null.
            if (type.getJsName().equals(typeName)) {
                return type;
            }
        }
        // Fall back to the generic "Object" type
        return getDocumentDataType(11);
    }

    public boolean supportsDecimal128() {
        return true;
    }

    @Override
    public MGDataType getDocumentDataType(int valueType) {
        // Value types are the table IDs themselves, so an ID outside the table gives null.
        return getLocalDataType(valueType);
    }

    @Override
    public String getDefaultDataTypeName(DBPDataKind dataKind) {
        // Arrays become List, structs become Object, and every other kind becomes String.
        switch (dataKind) {
            case ARRAY: return "List";
            case STRUCT: return "Object";
        }
        return "String";
    }

    @Override
    public ErrorType discoverErrorType(Throwable error) {
        // Only a MongoSocketException that is the direct cause counts as a lost connection; one
        // nested deeper, or the error itself being one, counts as normal.
        if (error.getCause() instanceof MongoSocketException) {
            return ErrorType.CONNECTION_LOST;
        }
        return ErrorType.NORMAL;
    }

    @Override
    public ErrorPosition[] getErrorPosition(DBRProgressMonitor monitor, DBCExecutionContext context, String query, Throwable error) {
        return null;
    }

    @Override
    public boolean isStatisticsCollected() {
        return hasStatistics;
    }

    @Override
    public void collectObjectStatistics(DBRProgressMonitor monitor, boolean totalSizeOnly, boolean forceRefresh) throws DBException {
        // Skips the work when statistics are already collected unless forced; each database is
        // read in turn, and one that fails is logged so the rest still get read.
        if (hasStatistics && !forceRefresh) {
            return;
        }
        hasStatistics = true;
        for (MGDatabase db : getDatabases()) {
            try {
                db.readStatistics(monitor);
            } catch (DBException e) {
                // Just continue
                log.debug(e);
            }
        }
    }

    @Override
    public void serializeDocument(Map<String, Object> document, Writer writer) {
        // Values are unwrapped to plain driver types first so the registered adapters handle
        // ObjectId, Binary, dates and timestamps.
        gson.toJson(MGUtils.unwrapMongoValue(this, (String) null, document), writer);
    }

    @Override
    public Map<String, Object> deserializeDocument(Reader reader) {
        StringWriter buf = new StringWriter();
        try {
            // A read error is only logged, so whatever text was copied before it is what gets
            // parsed.
            IOUtils.copyText(reader, buf);
        } catch (IOException e) {
            log.debug(e);
        }

        String json = buf.toString();
        Map<String, Object> result =  BasicDBObject.parse(json);
        updateParseResults(result);

        return result;
    }

    /**
     * Recurses into nested maps and replaces values in place through Map.Entry.setValue: UUIDs go
     * through unwrapMongoValue and ObjectIds become DBDocumentElement wrappers. Lists are not
     * descended into.
     */
    public void updateParseResults(Map<String, Object> obj) {
        for (Map.Entry<String, Object> e : obj.entrySet()) {
            Object value = e.getValue();
            if (value instanceof UUID) {
                e.setValue(MGUtils.unwrapMongoValue(this, e.getKey(), value));
            }
            if (value instanceof ObjectId) {
                e.setValue(new DBDocumentElement("ObjectId", value, DBMapValue.MapValueType.OBJECT_ID));
            } else if (value instanceof Map) {
                updateParseResults((Map<String, Object>) value);
            }
        }
    }

    @Override
    public DBMapValue<MGDataSource> convertNativeDocumentToMap(Map<String, Object> dbObject) {
        // Wraps with a null parent; the cast requires MGUtils to return a DBMapValue for a map
        // input.
        return (DBMapValue<MGDataSource>) MGUtils.wrapMongoValue(this, dbObject, null);
    }

    @Override
    public Map<String, Object> convertMapToNativeDocument(DBMapValue<MGDataSource> map) {
        // Reverses convertNativeDocumentToMap: the raw value is unwrapped with no field name and
        // cast back to a map.
        return (Map<String, Object>) MGUtils.unwrapMongoValue(this, (String) null, map.getRawValue());
    }

    /**
     * Base sources add no custom SSL handler; subclasses can return one to set up TLS themselves.
     */
    public DBWHandlerConfiguration getCustomSSLConfiguration(DBRProgressMonitor monitor, DBPConnectionConfiguration connectionInfo) {
        return null;
    }

    /**
     * NONE is the base default; subclasses can name a driver auth mechanism instead.
     */
    public String getDefaultAuthMechanism() {
        return "NONE";
    }

    public abstract boolean isEvalSupported();

    public abstract String getDatabaseType();

    private boolean isShowAllDatabases() {
        DBPConnectionConfiguration configuration = getContainer().getActualConnectionConfiguration();
        // If property 'showAllDatabases' is NOT set or set to true
        // (By default list all databases)
        if (CommonUtils.getBoolean(configuration.getProperty("showAllDatabases"), true)) {
            return true;
        }
        // Otherwise - only if database is not set
        return CommonUtils.isEmpty(this.getDatabaseName());
    }

    private String getDatabaseName() {
        DBPConnectionConfiguration configuration = getContainer().getActualConnectionConfiguration();
        // A database named in the URL takes precedence over the database name field.
        String name = MGUtils.getDatabaseFromURL(configuration.getUrl());
        if (CommonUtils.isNotEmpty(name)) return name;
        return configuration.getDatabaseName();
    }


    /**
     * These feature flags default to true here; subclasses switch off the ones their server lacks.
     */
    @Association
    public boolean supportsAdministrationInfo() {
        return true;
    }

    public boolean supportsCollectionRename() {
        return true;
    }

    public boolean supportsDatabaseUsers() {
        return true;
    }

    protected MGUser createGlobalUser(Document user) {
        // Base users are built from the user field alone; subclasses can read more of the
        // document.
        return new MGUser(this, user.getString("user"));
    }

    /**
     * Builds the database list on the first call and returns the cached list on later calls until
     * refreshObject clears it.
     */
    class DatabaseCache extends BasicObjectCache<MGDataSource, MGDatabase> {
        @NotNull
        @Override
        public List<MGDatabase> getAllObjects(@NotNull DBRProgressMonitor monitor, @NotNull MGDataSource dataSource) throws DBException
        {
            if (isFullyCached()) {
                return getCachedObjects();
            }

            List<MGDatabase> databaseList = new ArrayList<>();

            // If "Show databases" connection setting set to false - list only connected database
            String databaseName = getDatabaseName();
            // With listing disabled, the configured name is required and becomes the only
            // database, with no server call.
            if (!isShowAllDatabases()) {
                if (CommonUtils.isEmpty(databaseName)) {
                    throw new DBException("Database name not specified and database list read has been disabled");
                }
                databaseList.add(new MGDatabase(dataSource, databaseName));
            } else {
                try (MGSession session = (MGSession) DBUtils.openMetaSession(monitor, MGDataSource.this, "Read databases")) {
                    Iterable<String> databaseNames = session.getExecutionContext().getClient().listDatabaseNames();
                    for (String dbName : databaseNames) {
                        MGDatabase db = new MGDatabase(dataSource, dbName);
                        databaseList.add(db);
                    }
                } catch (Exception e) {
                    // When the list can't be read but a name is configured, that name becomes a
                    // single-entry list; with no name, the original exception is rethrown.
                    assert dataSource != null;
                    if (CommonUtils.isEmpty(databaseName)) {
                        throw e;
                    }
                    databaseList.add(new MGDatabase(dataSource, databaseName));
                }
            }

            if (databaseList.size() == 1) {
                // Cache collections as well for single database case
                databaseList.get(0).getCollections(monitor);
            }

            // Stored before returning so that getDatabases and getDatabase see the same list.
            this.setCache(databaseList);

            return getCachedObjects();
        }
    }

    /**
     * Global users are the users defined in the admin database; on error an empty list is returned
     * without calling setCache, so a later call reads again.
     */
    class GlobalUsersCache extends BasicObjectCache<MGDataSource, MGUser> {
        @Override
        public List<MGUser> getAllObjects(@NotNull DBRProgressMonitor monitor, @NotNull MGDataSource dataSource) throws DBException {
            // With a monitor that forces cache use, whatever is cached is returned, possibly
            // nothing, without a server call.
            if (isFullyCached() || monitor.isForceCacheUsage()) {
                return getCachedObjects();
            }
            try (MGSession session = (MGSession) DBUtils.openMetaSession(monitor, MGDataSource.this, "Read users")) {
                List<MGUser> users = new ArrayList<>();
                MongoDatabase adminDB = getAdminDatabase(session);

                // usersInfo on admin lists users with their db field; only those whose db is admin
                // are kept.
                Document result = adminDB.runCommand(new Document("usersInfo", 1));
                for (Document user : result.getList("users", Document.class)) {
                    String db = user.getString("db");
                    if ("admin".equals(db)) {
                        users.add(createGlobalUser(user));
                    }
                }

                this.setCache(users);
            } catch (Exception e) {
                // An authorization failure is logged at info level; any other error is logged only
                // at debug.
                if (e.getMessage() != null && e.getMessage().contains("not authorized")) {
                    log.info("insufficient privileges to read global users");
                } else {
                    log.debug("Can't read global users", e);
                }
                return Collections.emptyList();
            }
            return getCachedObjects();
        }
    }

}
