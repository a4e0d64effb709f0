/*
 * Holds the shared constants of the MongoDB plugin: connection property keys and the category
 * names that group them, system database and collection names, URL and token separators, and word
 * lists of JavaScript keywords, types and functions. Other classes only read these values.
 * MongoUtils uses the token divider, the _id attribute name and the legacy URL prefix.
 * MongoDBDataSourceProvider uses the Miscellaneous category and the client-side JavaScript key.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.exec.MGTransactionIsolation;

import org.jkiss.dbeaver.model.DBPTransactionIsolation;

/**
 * Constants
 */
public class MongoConstants {

    /**
     * Name of the driver bundle that the plugin refers to when it loads the MongoDB Java driver.
     */
    public static final String DRIVER_BUNDLE_NAME = "org.mongodb.mongo-java-driver";

    /**
     * Port that MongoDB listens on by default.
     */
    public static final int DEFAULT_PORT = 27017;
    public static final String CAT_OPTIONS = "Options";
    public static final String NONE_MECHANISM = "NONE";
    public static final int DEF_SERVER_SELECT_TIMEOUT = 5000;

    public static final int ERROR_CMD_NOT_ALLOWED = 8000;

    /**
     * Separator for the packed strings built by MongoUtils, such as user, database and password,
     * or host and port. Because "|" is a regex metacharacter, the split calls in MongoUtils escape
     * it with a backslash.
     */
    public static final String AUTH_TOKEN_DIV = "|";

    /**
     * MongoUtils.unwrapMongoValue compares field names against this value to decide whether a
     * string should become an ObjectId.
     */
    public static final String ATTR_ID = "_id";
    public static final String FUNC_OBJECT_ID = "ObjectId";
    public static final String FUNC_ISO_DATE = "ISODate";

    /**
     * Same text as SYSTEM_DB_LOCAL. Changing one does not change the other.
     */
    public static final String DEFAULT_DATABASE_NAME = "local";

    /**
     * Same text as SYSTEM_DB_ADMIN, kept as a separate constant.
     */
    public static final String ADMIN_DATABASE_NAME = "admin";

    // System databases
    public static final String SYSTEM_DB_ADMIN = "admin";
    public static final String SYSTEM_DB_LOCAL = "local";
    /**
     * Collection name built from the command namespace; it is kept with the system database names.
     */
    public static final String COL_NAME_INPROG = "$cmd.sys.inprog";

    // Login mechanism
    public static final String PROP_MECHANISM = "@dbeaver-mongo-cred-mechanism@";

    // Connection properties
    public static final String PROP_REPLICA_SET = "replicaSet";
    public static final String PROP_SHOW_ALL_DATABASES = "showAllDatabases";
    /**
     * Property keys wrapped in @ markers, unlike the plain driver option names below.
     */
    public static final String PROP_AUTH = "@dbeaver-auth@";
    public static final String PROP_SEED = "seed";
    public static final String PROP_AUTH_SOURCE = "@dbeaver-auth-source@";

    /**
     * Category names that group the connection properties shown to the user; PROP_CATEGORY_MISC
     * holds the client-side JavaScript option.
     */
    public static final String PROP_CATEGORY_CONNECTION = "Connection";
    public static final String PROP_CATEGORY_HEARTBEAT = "Heartbeat";
    public static final String PROP_CATEGORY_SSL = "SSL";
    public static final String PROP_CATEGORY_MISC = "Miscellaneous";

    public static final String PROP_SERVER_SELECT_TIMEOUT = "serverSelectTimeout";
    public static final String PROP_CONNECT_TIMEOUT = "connectTimeout";
    public static final String PROP_SOCKET_TIMEOUT = "socketTimeout";
    public static final String PROP_SOCKET_KEEP_ALIVE = "socketKeepAlive";
    public static final String PROP_MAX_CONNECTION_IDLE_TIME = "maxConnectionIdleTime";
    public static final String PROP_MAX_CONNECTION_LIFE_TIME = "maxConnectionLifeTime";
    public static final String PROP_MAX_WAIT_TIME = "maxWaitTime";
    public static final String PROP_SINGLE_NODE_MODE = "singleNodeMode";
    public static final String PROP_RETRY_READS = "retryReads";
    public static final String PROP_RETRY_WRITES = "retryWrites";

    public static final String PROP_HEARTBEAT_CONNECT_TIMEOUT = "heartbeatConnectTimeout";
    public static final String PROP_HEARTBEAT_SOCKET_TIMEOUT = "heartbeatSocketTimeout";
    public static final String PROP_HEARTBEAT_FREQUENCY = "heartbeatFrequency";
    public static final String PROP_MIN_HEARTBEAT_FREQUENCY = "minHeartbeatFrequency";
    /**
     * Read as a Boolean option that MongoDBDataSourceProvider adds under the Miscellaneous
     * category.
     */
    public static final String PROP_FORCE_CLIENT_SIDE_JS = "forceClientSideJS";

    public static final String PROP_SSL_ENABLED = "sslEnabled";
    public static final String PROP_SSL_INVALID_HOST_NAME_ALLOWED = "sslInvalidHostNameAllowed";

    // MongoDB system collections
    public static final String SYSTEM_COL_JS = "system.js";
    public static final String SYSTEM_COL_USERS = "system.users";
    public static final String SYSTEM_COL_ROLES = "system.roles";

    /**
     * Keywords are written in upper case, so any lookup against this array must compare in the
     * same case.
     */
    public static final String[] JS_KEYWORDS = {
        "ABSTRACT",
        "ARGUMENTS",
        "BREAK",
        "CASE",
        "CATCH",
        "CLASS",
        "CONST",
        "CONTINUE",
        "DEFAULT",
        "DO",
        "ELSE",
        "EVAL",
        "FALSE",
        "FINALLY",
        "FOR",
        "FUNCTION",
        "GOTO",
        "IF",
        "IN",
        "INSTANCEOF",
        "INTERFACE",
        "LET",
        "NATIVE",
        "NEW",
        "NULL",
        "PACKAGE",
        "PRIVATE",
        "PROTECTED",
        "PUBLIC",
        "RETURN",
        "STATIC",
        "SUPER",
        "SWITCH",
        "THIS",
        "THROW",
        "THROWS",
        "TRANSIENT",
        "TRUE",
        "TRY",
        "TYPEOF",
        "VAR",
        "VOLATILE",
        "WHILE",
    };

    public static final String[] JS_TYPES = {
        "BOOLEAN",
        "BYTE",
        "CHAR",
        "DOUBLE",
        "FLOAT",
        "INT",
        "LONG",
        "SHORT",
        "VOID",
    };

    /**
     * Refers to FUNC_ISO_DATE and FUNC_OBJECT_ID instead of repeating the strings, so the function
     * list stays in step with those constants.
     */
    public static final String[] SQL_FUNCTIONS = {
        "MIN",
        "MAX",
        "SUM",
        "AVG",
        FUNC_ISO_DATE,
        FUNC_OBJECT_ID,
    };

    public static final String DOCUMENT_ATTR_NAME = "document";

    public static final String DEFAULT_QUOTE_STR = "\"";

    // Ssl settings
    public static final String HANDLER_SSL = "mongo_ssl";

    /**
     * Connection URLs starting with this prefix are rejected by MongoUtils.isValidURL.
     */
    public static final String LEGACY_URL_PREFIX = "mongo://";

    /**
     * A single instance is created when the class loads and shared by every caller.
     */
    public static final DBPTransactionIsolation DEFAULT_TXN_ISOLATION = new MGTransactionIsolation();
}
