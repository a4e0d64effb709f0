/*
 * Shared constants for the data source providers: connection property keys and the categories they
 * are grouped under, authentication mechanism names, system database and collection names, word
 * lists for JavaScript and query functions, and one shared transaction isolation object. The
 * providers use the PROP_ keys both to declare property descriptors and to read connection
 * settings back, so a key must stay identical in both places. LEGACY_URL_PREFIX links URL building
 * and target address reporting in MGDataSourceProvider.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.exec.MGTransactionIsolation;
import com.mongodb.MongoCredential;

import java.util.List;

import org.jkiss.dbeaver.model.DBPTransactionIsolation;

public class MGConstants {

    public static final String DRIVER_BUNDLE_NAME = "org.mongodb.mongo-java-driver";

    /**
     * 27017 is the standard MongoDB server port.
     */
    public static final int DEFAULT_PORT = 27017;

    public static final String CAT_OPTIONS = "Options";

    public static final String NONE_MECHANISM = "NONE";

    public static final String MONGODB_CR_MECHANISM = "MONGODB-CR";

    /**
     * Milliseconds. MGDataSourceProvider turns this into the string "5000" as the default value of
     * the Server Select Timeout property.
     */
    public static final int DEF_SERVER_SELECT_TIMEOUT = 5000;

    public static final int ERROR_CMD_NOT_ALLOWED = 8000;

    public static final String AUTH_TOKEN_DIV = "|";

    public static final String ATTR_ID = "_id";

    public static final String FUNC_OBJECT_ID = "ObjectId";

    public static final String FUNC_ISO_DATE = "ISODate";

    /**
     * DEFAULT_DATABASE_NAME and SYSTEM_DB_LOCAL hold the same text, as do ADMIN_DATABASE_NAME and
     * SYSTEM_DB_ADMIN, but they are separate constants, so changing one does not change its twin.
     */
    public static final String DEFAULT_DATABASE_NAME = "local";

    public static final String ADMIN_DATABASE_NAME = "admin";

    public static final String SYSTEM_DB_ADMIN = "admin";

    public static final String SYSTEM_DB_LOCAL = "local";

    public static final String COL_NAME_INPROG = "$cmd.sys.inprog";

    /**
     * The four deprecated keys below sit beside PROP_AUTH_MECHANISM and PROP_AUTH_SOURCE, and any
     * code that reads them gets a deprecation warning at compile time.
     */
    @Deprecated(since = "22.2")
    public static final String PROP_AUTH_MECHANISM_LEGACY = "@dbeaver-mongo-cred-mechanism@";

    @Deprecated(since = "22.2")
    public static final String PROP_AUTH_SOURCE_LEGACY = "@dbeaver-auth-source@";

    @Deprecated(since = "22.2")
    public static final String PROP_AUTH_LEGACY = "@dbeaver-auth@";

    @Deprecated(since = "22.2")
    public static final String PROP_SEED_LEGACY = "seed";

    public static final String PROP_AUTH_MECHANISM = "authMechanism";

    public static final String PROP_AUTH_SOURCE = "authSource";

    public static final String OIDC_PROVIDER_KEYCLOAK = "KeyCloak";

    /**
     * OIDC connection setting keys; values stored under these names are read back by the same
     * names, so renaming one orphans saved settings.
     */
    public static final String PROP_OIDC_PROVIDER = "oidcProvider";
    public static final String PROP_OIDC_ISSUER = "oidcIssuer";
    public static final String PROP_OIDC_CLIENT_ID = "oidcClientId";
    public static final String PROP_OIDC_AUDIENCE = "oidcAudience";
    public static final String PROP_OIDC_SCOPES = "oidcScopes";
    public static final String PROP_OIDC_CALLBACK_PORT = "oidcCallbackPort";
    public static final String PROP_OIDC_CLIENT_SECRET = "oidcClientSecret";
    public static final String PROP_OIDC_HUMAN_CALLBACK = "oidcHumanCallback";

    public static final String ENVIRONMENT_GCP = "gcp";
    public static final String ENVIRONMENT_K8S = "kubernetes";
    public static final String ENVIRONMENT_AZURE = "azure";
    /**
     * One space-separated string holding three scopes, not a list.
     */
    public static final String OIDC_DEFAULT_SCOPES = "openid profile email";

    /**
     * Built from the three environment constants above, so the array always matches their values.
     */
    public static final String[] OIDC_ENVIRONMENTS = new String[]{
        ENVIRONMENT_GCP,
        ENVIRONMENT_K8S,
        ENVIRONMENT_AZURE
    };

    public static final String PROP_REPLICA_SET = "replicaSet";
    public static final String PROP_SHOW_ALL_DATABASES = "showAllDatabases";

    /**
     * Read by MGSwitchingDataSourceProvider.openDataSource through CommonUtils.toBoolean; a
     * missing value counts as false and selects the current client.
     */
    public static final String PROP_LEGACY_SERVER = "legacyServer";
    /**
     * This text is only shown to the user. The client actually comes from the
     * com.renritor.db.mongodb.legacy bundle loaded by MGSwitchingDataSourceProvider.
     */
    public static final String PROP_LEGACY_SERVER_DESCRIPTION = "Use MongoDB Java client 4.7.2 for servers unsupported by the current client.";

    /**
     * Category names group the property descriptors built in
     * MGDataSourceProvider.getConnectionProperties.
     */
    public static final String PROP_CATEGORY_CONNECTION = "Connection";
    public static final String PROP_CATEGORY_HEARTBEAT = "Heartbeat";
    public static final String PROP_CATEGORY_SSL = "SSL";
    public static final String PROP_CATEGORY_MISC = "Miscellaneous";

    /**
     * The timeout and wait keys below are declared as Long properties, in milliseconds where the
     * descriptor says so.
     */
    public static final String PROP_SERVER_SELECT_TIMEOUT = "serverSelectTimeout";
    public static final String PROP_CONNECT_TIMEOUT = "connectTimeout";
    public static final String PROP_SOCKET_TIMEOUT = "socketTimeout";
    public static final String PROP_MAX_CONNECTION_IDLE_TIME = "maxConnectionIdleTime";
    public static final String PROP_MAX_CONNECTION_LIFE_TIME = "maxConnectionLifeTime";
    public static final String PROP_MAX_WAIT_TIME = "maxWaitTime";
    public static final String PROP_SINGLE_NODE_MODE = "singleNodeMode";
    public static final String PROP_RETRY_READS = "retryReads";
    public static final String PROP_RETRY_WRITES = "retryWrites";
    public static final String PROP_CASUAL_CONSISTENCY = "casualConsistency";

    public static final String PROP_HEARTBEAT_FREQUENCY = "heartbeatFrequency";
    public static final String PROP_MIN_HEARTBEAT_FREQUENCY = "minHeartbeatFrequency";

    public static final String PROP_FORCE_CLIENT_SIDE_JS = "forceClientSideJS";

    public static final String PROP_SSL_ENABLED = "sslEnabled";
    public static final String PROP_SSL_INVALID_HOST_NAME_ALLOWED = "sslInvalidHostNameAllowed";

    public static final String SYSTEM_COL_JS = "system.js";
    public static final String SYSTEM_COL_USERS = "system.users";
    public static final String SYSTEM_COL_ROLES = "system.roles";

    public static final String DRIVER_MONGODB = "mongodb";
    public static final String DRIVER_AWS_DOCUMENTDB = "documentdb";

    /**
     * Every entry is upper case, unlike JS_TYPES, which mixes cases.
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
        "WHILE"
    };

    public static final String[] JS_TYPES = {
        "Boolean",
        "Byte",
        "Char",
        "Double",
        "Float",
        "Int",
        "Long",
        "Short",
        "void"
    };

    /**
     * ISODate and ObjectId repeat the text of FUNC_ISO_DATE and FUNC_OBJECT_ID as literals, so the
     * two must be kept in step by hand.
     */
    public static final String[] SQL_FUNCTIONS = {
        "MIN",
        "MAX",
        "SUM",
        "AVG",
        "ISODate",
        "ObjectId"
    };

    public static final String DOCUMENT_ATTR_NAME = "document";

    public static final String DEFAULT_QUOTE_STR = "\"";
    public static final String HANDLER_SSL = "mongo_ssl";

    /**
     * getConnectionURL prefixes built URLs with this, and getObjectInformation falls back to host
     * and port for URLs that start with it.
     */
    public static final String LEGACY_URL_PREFIX = "mongo://";

    /**
     * A single instance created when the class loads and shared by every user of the constant.
     */
    public static final DBPTransactionIsolation DEFAULT_TXN_ISOLATION = new MGTransactionIsolation();

    public static final String TYPE_NAME_STRING = "String";
    public static final String TYPE_NAME_NUMBER = "Number";
    public static final String TYPE_NAME_BOOLEAN = "Boolean";
    public static final String TYPE_NAME_LIST = "List";
    public static final String TYPE_NAME_OBJECT = "Object";

    /**
     * List.of gives an immutable list of seven names, NONE first, mixing this class's own
     * mechanism strings with MongoCredential constants.
     */
    public static final List<String> SUPPORTED_AUTH_MECHANISMS = List.of(
        NONE_MECHANISM,
        MongoCredential.SCRAM_SHA_1_MECHANISM,
        MongoCredential.SCRAM_SHA_256_MECHANISM,
        MONGODB_CR_MECHANISM,
        MongoCredential.PLAIN_MECHANISM,
        MongoCredential.GSSAPI_MECHANISM,
        MongoCredential.MONGODB_X509_MECHANISM
    );

    /**
     * Two-entry subset of SUPPORTED_AUTH_MECHANISMS: only NONE and SCRAM-SHA-256.
     */
    public static final List<String> SUPPORTED_FERRETDB_AUTH_MECHANISMS = List.of(
        NONE_MECHANISM,
        MongoCredential.SCRAM_SHA_256_MECHANISM
    );

}
