/*
 * Converts values in both directions between MongoDB driver shapes (BSON Binary, List, Map,
 * ObjectId, Document) and the editor's wrapper types (MGListValue, DBMapValue, DBDocumentElement).
 * The wrap methods recurse into each other to wrap nested data on read, and unwrapMongoValue with
 * its private map and list helpers rebuilds Document and BasicDBList trees on write. It also reads
 * hosts and the database name from connection URL strings, builds a MongoCredential from
 * connection properties in a fixed order of precedence, and splices user info and authMechanism
 * into a URL. All methods are static and share no state beyond a constant empty password.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.data.MGListValue;
import com.renritor.db.mongodb.data.handlers.MongoObjectValueHandler;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.document.data.DBDocumentElement;
import com.renritor.model.document.data.DBMapValue;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoCredential;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.BsonBinarySubType;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.runtime.encode.EncryptionException;
import org.jkiss.dbeaver.runtime.encode.SimpleStringEncrypter;
import org.jkiss.utils.CommonUtils;

public class MGUtils {

    // Used as the password when none is given
    private static final char[] EMPTY_PASSWORD = "".toCharArray();

        /**
         * The first matching instanceof branch decides the code, so an object that matches several
         * of these types gets the earlier one's code. Null matches no branch and falls through to
         * 11.
         */
        public static int resolveValueType(Object value) {
            // There are only JSON level value types after conversion on top
        if (value instanceof CharSequence) {
            return 3;
        } else if (value instanceof Number) {
            return 4;
        } else if (value instanceof Boolean) {
            return 7;
        } else if (value instanceof Date) {
            return 8;
        } else if (value instanceof byte[]) {
            return 9;
        } else if (value instanceof Collection) {
            return 10;
        } else if (value instanceof MGDocument) {
            return 2;
        } else if (value instanceof DBDocumentElement) {
            return 1;
        }
        return 11;
    }

    /**
     * A Binary with either UUID subtype is converted before the type dispatch, so it reaches the
     * last branch and is returned as a UUID. Binaries of other subtypes are returned as they are.
     * Null is also returned unchanged.
     */
    public static Object wrapMongoValue(MGDataSource dataSource, Object value, Object parent) {
        // Fix UUID value if it wasn't converted to java UUID earlier.
        if (value instanceof Binary) {
            byte binarySubtype = ((Binary) value).getType();
            if (binarySubtype == BsonBinarySubType.UUID_LEGACY.getValue() || binarySubtype == BsonBinarySubType.UUID_STANDARD.getValue()) {
                value = MongoObjectValueHandler.fromStandardBinaryUUID((Binary) value);
            }
        }

        if (value instanceof List) {
            return wrapMongoList(dataSource, (List)value, parent);
        } else if (value instanceof Map) {
            return wrapMongoMap(dataSource, (Map) value, parent);
        } else if (value instanceof ObjectId) {
            // The ObjectId stays inside the element, and unwrapMongoValue gets it back through
            // objectValue().
            return new DBDocumentElement("ObjectId", value, DBMapValue.MapValueType.OBJECT_ID);
        } else {
            // Other values are primitives or UUID
            return value;
        }
    }

    /**
     * Each item gets the parent that was passed in, not this list, so a map inside a list points
     * to the list's own parent.
     */
    public static MGListValue wrapMongoList(MGDataSource dataSource, List<Object> dbList, Object parent) {
        List<Object> list = new ArrayList<>();
        for (Object item : dbList) {
            list.add(wrapMongoValue(dataSource, item, parent));
        }
        return new MGListValue(dataSource, list);
    }

    public static DBMapValue<MGDataSource> wrapMongoMap(MGDataSource dataSource, Map<String, Object> value, Object parent) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The wrapper is built before it is filled so that nested values can take it as their
        // parent. The entries go into the local map, and the LinkedHashMap keeps the source key
        // order.
        DBMapValue<MGDataSource> mapValue = new DBMapValue<>(dataSource, parent, map);
        for (String name : value.keySet()) {
            Object mValue = value.get(name);
            map.put(name, wrapMongoValue(dataSource, mValue, mapValue));
        }
        return mapValue;
    }

    public static Object unwrapMongoValue(MGDataSource dataSource, DBSAttributeBase attribute, Object value) {
        // A null attribute becomes a null name. The name is passed down, but no branch depends on
        // it.
        return unwrapMongoValue(dataSource, attribute == null ? null : attribute.getName(), value);
    }

    /**
     * The first matching branch wins, so DBMapValue is handled by its own unwrapper before the
     * plain Map case is tried.
     */
    public static Object unwrapMongoValue(MGDataSource dataSource, String name, Object value) {
        if (value instanceof UUID) {
            return MongoObjectValueHandler.toStandardBinaryUUID((UUID) value);
        } else if (value instanceof MGDocument) {
            return unwrapMongoMap(dataSource, ((MGDocument) value).getRootNode());
        } else if (value instanceof DBMapValue) {
            return unwrapMongoMap(dataSource, (DBMapValue<MGDataSource>)value);
        } else if (value instanceof Map) {
            return unwrapPlainMap(dataSource, (Map<String, Object>)value);
        } else if (value instanceof MGListValue) {
            return unwrapMongoList(dataSource, (MGListValue)value);
        } else if (value instanceof BigDecimal && !dataSource.supportsDecimal128()) {
            // Without Decimal128 support convert to long or double
            BigDecimal bigDecimal = (BigDecimal) value;
            // A scale of 0 means a whole number, so 42 becomes 42L, while 1.50 (scale 2) becomes
            // 1.5. A negative scale, as in 1E+3, also takes the double branch and gives 1000.0.
            if (bigDecimal.scale() == 0) {
                value = bigDecimal.longValue();
            } else {
                value = bigDecimal.doubleValue();
            }
        } else if (value instanceof DBDocumentElement) {
            DBDocumentElement wrapper = (DBDocumentElement) value;
            return wrapper.objectValue();
        }
        // Strings, numbers, dates and other values that match no branch pass through unchanged. A
        // BigDecimal also passes through when the data source supports Decimal128.
        return value;
    }

    private static Document unwrapMongoMap(MGDataSource dataSource, DBMapValue<MGDataSource> value) {
        return unwrapPlainMap(dataSource, value.getRawValue());
    }

    /**
     * A null map gives an empty Document. Keys are appended in entry order, and each value is
     * unwrapped recursively with its key as the name.
     */
    private static Document unwrapPlainMap(MGDataSource dataSource, Map<String, Object> value) {
        Document dbObject = new Document();
        if (value != null) {
            for (Map.Entry<String, Object> me : value.entrySet()) {
                dbObject.append(me.getKey(), unwrapMongoValue(dataSource, me.getKey(), me.getValue()));
            }
        }
        return dbObject;
    }

    private static BasicDBList unwrapMongoList(MGDataSource dataSource, MGListValue value) {
        BasicDBList dbList = new BasicDBList();
        // A list with a null raw value gives an empty BasicDBList. Otherwise the wrapper itself is
        // iterated, and each item is unwrapped with no name.
        if (value.getRawValue() != null) {
            for (Object item : value) {
                dbList.add(unwrapMongoValue(dataSource, (String)null, item));
            }
        }
        return dbList;
    }

    /**
     * The limit of -1 keeps trailing empty fields, so "user|db|" yields three tokens with the
     * third one empty. Input with fewer than two '|' separators makes the indexing below throw
     * ArrayIndexOutOfBoundsException, which is not caught.
     */
    public static String[] extractAuthInfo(String tokens) {
        String[] authTokens = tokens.split("\\|", -1);
        try {
            return new String[]{
                authTokens[0],
                authTokens[1],
                SimpleStringEncrypter.INSTANCE.decrypt(authTokens[2])
            };
        } catch (EncryptionException e) {
            // If decryption fails with EncryptionException, the third token is returned exactly as
            // stored.
            return new String[]{
                authTokens[0],
                authTokens[1],
                authTokens[2],
            };
        }
    }

    /**
     * The two Basic types are checked before the general DBObject because both are DBObjects. Any
     * other DBObject is returned as the same instance. A Document is copied shallowly through its
     * map constructor, so nested values are shared. Null fails every check and throws.
     */
    public static Object cloneObject(Object object) {
        if (object instanceof BasicDBObject) {
            BasicDBObject basicDBObject = (BasicDBObject) object;
            return basicDBObject.copy();
        } else if (object instanceof BasicDBList) {
            BasicDBList basicDBList = (BasicDBList) object;
            return basicDBList.copy();
        } else if (object instanceof DBObject) {
            return object;
        } else if (object instanceof Document) {
            Document document = (Document) object;
            return new Document(document);
        } else {
            throw new IllegalArgumentException("Can't copy object [" + object + "]");
        }
    }

    public static String[] getHostnamesFromURL(String url) {
        // Text without "://", such as a bare host list, has no host part to read.
        if (!isValidURL(url) || !url.contains("://")) {
            return null;
        }
        final int hostPos = url.indexOf("://") + 3;
        String hostnames = url.substring(hostPos);
        int userPos = hostnames.indexOf('@');
        if (userPos != -1) {
            hostnames = hostnames.substring(userPos + 1);
        }
        final int optsPos = hostnames.indexOf('/');
        if (optsPos != -1) {
            hostnames = hostnames.substring(0, optsPos);
        }
        return CommonUtils.split(hostnames, ",");
    }

    public static String getDatabaseFromURL(String url) {
        if (!isValidURL(url)) {
            return null;
        }
        // If there is no "://", indexOf returns -1 and the search starts at index 2. Searching
        // past the scheme skips the two slashes of "://".
        final int slashPos = url.indexOf('/', url.indexOf("://") + 3);
        final int queryPos = url.indexOf('?', slashPos + 1);
        if (slashPos >= 0 && queryPos > slashPos) {
            // Get db name between slashPos and queryPos
            return url.substring(slashPos + 1, queryPos);
        } else if (slashPos >= 0) {
            // Only one slash found - get db name after it
            return url.substring(slashPos + 1);
        }
        return null;
    }

    public static boolean isValidURL(String url) {
        return (!CommonUtils.isEmpty(url) && !url.startsWith("mongo://"));
    }

    public static boolean isCommandResultOk(Document commandResult) {
        // This checks only that the "ok" entry is present and non-null. Its value is not read.
        return commandResult.get("ok") != null;
    }

    public static String getCommandResultError(Document commandResult) {
        // Returns null when there is no errorMessage. A non-String value throws
        // ClassCastException.
        return (String) commandResult.get("errorMessage");
    }

    public static MongoCredential getMongoCredential(MGDataSource dataSource, DBPConnectionConfiguration connectionInfo) {
        MongoCredential credential = null;

        // The mechanism comes from the authMechanism property first, then the internal property,
        // then the data source default.
        String mechanism = connectionInfo.getProviderProperty("authMechanism");
        if (mechanism == null) {
            mechanism = connectionInfo.getProviderProperty("@dbeaver-mongo-cred-mechanism@");
            if (mechanism == null) {
                mechanism = dataSource.getDefaultAuthMechanism();
            }
        }

        String userName = null;
        String userPassword = null;
        String userDB = connectionInfo.getProviderProperty("authSource");
        if (CommonUtils.isEmpty(userDB)) {
            userDB = connectionInfo.getProviderProperty("@dbeaver-auth-source@");
        }
        if (CommonUtils.isEmpty(userDB)) {
            // notEmpty turns a missing database name into an empty string, so userDB is not null
            // past this point.
            userDB = CommonUtils.notEmpty(connectionInfo.getDatabaseName());
        }
        String authString = connectionInfo.getProviderProperty("@dbeaver-auth@0");
        // A stored auth string replaces the user name, the password and also the auth database,
        // even one already taken from authSource.
        if (authString != null) {
            String[] authTokens = MGUtils.extractAuthInfo(authString);
            userName = authTokens[0];
            userDB = authTokens[1];
            userPassword = authTokens[2];
        }

        // A non-empty user name or password in the connection settings takes precedence over the
        // stored auth string.
        if (!CommonUtils.isEmpty(connectionInfo.getUserName())) {
            userName = connectionInfo.getUserName();
        }
        if (!CommonUtils.isEmpty(connectionInfo.getUserPassword())) {
            userPassword = connectionInfo.getUserPassword();
        }

        // Without a user name, or with mechanism "NONE", no credential is built and null is
        // returned. An unrecognised mechanism also leaves the result null.
        if (!CommonUtils.isEmpty(userName) && !"NONE".equals(mechanism)) {
            if (mechanism.equals(MongoCredential.PLAIN_MECHANISM)) {
                credential = MongoCredential.createPlainCredential(userName, userDB,
                    CommonUtils.isEmpty(userPassword) ? EMPTY_PASSWORD : userPassword.toCharArray());
            } else if (mechanism.equals(MongoCredential.GSSAPI_MECHANISM)) {
                credential = MongoCredential.createGSSAPICredential(userName);
            } else if (
                mechanism.equals(MongoCredential.SCRAM_SHA_1_MECHANISM) ||
                    mechanism.equals("MONGODB-CR")) {
                credential = MongoCredential.createScramSha1Credential(userName, userDB,
                    CommonUtils.isEmpty(userPassword) ? EMPTY_PASSWORD : userPassword.toCharArray());
            } else if (mechanism.equals(MongoCredential.SCRAM_SHA_256_MECHANISM)) {
                credential = MongoCredential.createScramSha256Credential(userName, userDB,
                    CommonUtils.isEmpty(userPassword) ? EMPTY_PASSWORD : userPassword.toCharArray());
            } else if (mechanism.equals(MongoCredential.MONGODB_X509_MECHANISM)) {
                credential = MongoCredential.createMongoX509Credential(userName);
            } else if ("OIDC_HUMAN_CALLBACK".equals(mechanism) || "OIDC_CALLBACK".equals(mechanism)) {
                try {
                    // The class is loaded by name and its static create(connection configuration,
                    // mechanism, user name) is invoked reflectively. Any failure here, including a
                    // missing class or method, surfaces as a runtime exception.
                    credential = (MongoCredential) MGUtils.class.getClassLoader()
                            .loadClass("com.renritor.db.mongodb.auth.oidc.MGOidcCredentials")
                            .getMethod("create", DBPConnectionConfiguration.class, String.class, String.class)
                            .invoke(null, connectionInfo, mechanism, userName);
                } catch (InvocationTargetException e) {
                    // A RuntimeException thrown inside create is rethrown unwrapped, so callers
                    // see the original exception type.
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalArgumentException("MongoDB OIDC authentication failed", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("MongoDB OIDC requires the current driver", e);
                }
            }
        }
        return credential;
    }

    public static String transformURL(MongoCredential credential, String url) {
        // Credentials are inserted just before the '@' if there is one. Otherwise they go right
        // after "://".
        int userPos = url.indexOf('@');
        if (userPos == -1) {
            userPos = url.indexOf("://");
            if (userPos != -1) {
                userPos += 3;
            }
        }
        if (userPos != -1 && credential != null) {
            // Percent-encoded, so reserved characters such as '@', ':' or '/' stay inside the user info
            String userPassPart = URLEncoder.encode(credential.getUserName(), StandardCharsets.UTF_8).replace("+", "%20");
            if (credential.getPassword() != null) {
                userPassPart += ":" + URLEncoder.encode(new String(credential.getPassword()), StandardCharsets.UTF_8).replace("+", "%20");
            }
            if (url.charAt(userPos) != '@') {
                userPassPart += "@";
            }
            url = url.substring(0, userPos) + userPassPart + url.substring(userPos);
        }
        if (credential != null && credential.getMechanism() != null && !url.contains("authMechanism=")) {
            if (!url.contains("?")) {
                url = url + "?";
            } else {
                url = url + "&";
            }
            url = url + "authMechanism=" + credential.getMechanism();
            // Add OIDC callback class if needed
            if ("MONGODB-OIDC".equals(credential.getMechanism())) {
                // A credential that has the human callback property gets the human callback class.
                // Every other OIDC credential gets the machine callback class.
                if (credential.getMechanismProperty("OIDC_HUMAN_CALLBACK", null) != null) {
                    url += "&authMechanismProperties:OIDC_HUMAN_CALLBACK=com.renritor.db.mongodb.auth.oidc.MGOIDCAuthHumanCallback";
                } else {
                    url += "&authMechanismProperties:OIDC_CALLBACK=com.renritor.db.mongodb.auth.oidc.MGOIDCAuthMachineCallback";
                }
            }
        }
        return url;
    }
}
