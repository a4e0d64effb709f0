/*
 * Converts values between the MongoDB driver's types and the editor's wrapper types, and packs
 * connection settings into delimited strings. wrapMongoValue and unwrapMongoValue recurse through
 * nested lists and maps in opposite directions. Wrapping turns lists into MongoListValue, maps
 * into DBMapValue and ObjectIds into strings. Unwrapping rebuilds BasicDBList and BasicDBObject
 * and turns valid id strings in _id fields back into ObjectIds. The auth and seed helpers join and
 * split fields on the | divider; the auth helpers encrypt the password through one shared
 * SimpleStringEncrypter.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.data.MongoListValue;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.document.data.DBMapValue;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.runtime.encode.EncryptionException;
import org.jkiss.dbeaver.runtime.encode.SimpleStringEncrypter;
import org.jkiss.utils.CommonUtils;

/**
 * MongoDB utilities
 */
public class MongoUtils {
    private static final Log log = Log.getLog(MongoUtils.class);

    /**
     * saveAuthInfo and extractAuthInfo use this one instance, so a password encrypted by one can
     * be decrypted by the other.
     */
    private static final SimpleStringEncrypter ENCRYPTER = SimpleStringEncrypter.INSTANCE;

    /**
     * Returns an integer code for the value's class. The checks run in order and the first match
     * wins, so null and any unlisted class fall through to 11.
     */
    public static int resolveValueType(Object value) {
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
        } else {
            // TODO: handle other types
            return 11;
        }
    }

    /**
     * Recursion point for turning driver values into editor values. Any class not listed,
     * including null, is returned unchanged.
     */
    public static Object wrapMongoValue(MGDataSource dataSource, Object value, Object parent) {
        if (value instanceof List) {
            return wrapMongoList(dataSource, (List<Object>)value, parent);
        } else if (value instanceof Map) {
            return wrapMongoMap(dataSource, (Map<String, Object>) value, parent);
        } else if (value instanceof ObjectId) {
            return value.toString();
        } else {
            return value;
        }
    }

    /**
     * Each element gets the same parent that was passed in, because the MongoListValue itself only
     * exists after the loop. An empty list gives an empty MongoListValue.
     */
    public static MongoListValue wrapMongoList(MGDataSource dataSource, List<Object> dbList, Object parent) {
        List<Object> list = new ArrayList<>();
        for (Object mValue : dbList) {
            list.add(wrapMongoValue(dataSource, mValue, parent));
        }
        return new MongoListValue(dataSource, list);
    }

    @NotNull
    public static DBMapValue<MGDataSource> wrapMongoMap(MGDataSource dataSource, Map<String, Object> value, Object parent) {
        // LinkedHashMap keeps the keys in the source map's order.
        Map<String, Object> map = new LinkedHashMap<>();
        // mapValue is built before the loop so that nested values can receive it as their parent.
        final DBMapValue<MGDataSource> mapValue = new DBMapValue<>(dataSource, parent, map);
        for (String name : value.keySet()) {
            Object mValue = value.get(name);
            map.put(name, wrapMongoValue(dataSource, mValue, mapValue));
        }
        return mapValue;
    }

    /**
     * A null attribute gives a null name, which turns off the _id string conversion below.
     */
    public static Object unwrapMongoValue(@NotNull MGDataSource dataSource, @Nullable DBSAttributeBase attribute, Object value) {
        return unwrapMongoValue(dataSource, attribute == null ? null : attribute.getName(), value);
    }

    /**
     * Reverses wrapMongoValue. MGDocument and DBMapValue are checked before plain Map, so the more
     * specific wrapper types take their own branch.
     */
    public static Object unwrapMongoValue(@NotNull MGDataSource dataSource, @Nullable String name, Object value) {
        if (value instanceof MGDocument) {
            return unwrapMongoMap(dataSource, ((MGDocument)value).getRootNode());
        } else if (value instanceof DBMapValue) {
            return unwrapMongoMap(dataSource, (DBMapValue<MGDataSource>) value);
        } else if (value instanceof Map) {
            return unwrapPlainMap(dataSource, (Map<String, Object>) value);
        } else if (value instanceof MongoListValue) {
            return unwrapMongoList(dataSource, (MongoListValue) value);
        } else if (value instanceof String) {
            // Only strings in a field named _id are converted; strings under any other name fall
            // through and are returned unchanged.
            if (name != null && name.equals(MongoConstants.ATTR_ID)) {
                // Try to do a best-guess and convert string to object ID
                if (ObjectId.isValid((String) value)) {
                    ObjectId objectId = new ObjectId((String) value);
                    // A string that passes isValid but holds a timestamp of zero or less stays a
                    // String.
                    if (objectId.getTimestamp() > 0) {
                        return objectId;
                    }
                }
                return value;
            }
        } else if (value instanceof BigDecimal && !dataSource.supportsDecimal128()) {
            // For example, BigDecimal 42 has scale 0 and becomes the long 42, while 1.50 has scale
            // 2 and becomes the double 1.5.
            if (((BigDecimal) value).scale() == 0) {
                value = ((BigDecimal) value).longValue();
            } else {
                value = ((BigDecimal) value).doubleValue();
            }
        }
        return value;
    }

    private static BasicDBObject unwrapMongoMap(MGDataSource dataSource, DBMapValue<MGDataSource> value) {
        return unwrapPlainMap(dataSource, value.getRawValue());
    }

    /**
     * A null map gives an empty BasicDBObject. Each key is passed on as the field name, so nested
     * _id fields are converted too.
     */
    private static BasicDBObject unwrapPlainMap(MGDataSource dataSource, Map<String, Object> value) {
        BasicDBObject dbObject = new BasicDBObject();
        if (value != null) {
            for (Map.Entry<String, Object> me : value.entrySet()) {
                dbObject.append(me.getKey(), unwrapMongoValue(dataSource, me.getKey(), me.getValue()));
            }
        }
        return dbObject;
    }

    private static BasicDBList unwrapMongoList(MGDataSource dataSource, MongoListValue value) {
        BasicDBList dbList = new BasicDBList();
        if (value.getRawValue() != null) {
            for (Object item : value) {
                // The (String) cast picks the name-based overload. With a null name, strings
                // inside lists are never turned into ObjectIds.
                dbList.add(unwrapMongoValue(dataSource, (String) null, item));
            }
        }
        return dbList;
    }

    /**
     * The preview flag is not read. A null map gives "[NULL]"; any other map gives its toString
     * text.
     */
    public static String toJSON(Map<String, Object> object, boolean preview)
    {
        if (object == null) {
            return "[NULL]";
        }
        return object.toString();
    }

    /**
     * Produces user|db|encryptedPassword; an empty user name gives null. A null database or
     * password is written as the text "null" by string concatenation.
     */
    public static String saveAuthInfo(String userName, String userDB, String userPassword) {
        if (CommonUtils.isEmpty(userName)) {
            return null;
        }
        try {
            return userName + MongoConstants.AUTH_TOKEN_DIV +
                userDB + MongoConstants.AUTH_TOKEN_DIV +
                ENCRYPTER.encrypt(userPassword);
        } catch (EncryptionException e) {
            // Store without encryption
            return userName + MongoConstants.AUTH_TOKEN_DIV + userDB + MongoConstants.AUTH_TOKEN_DIV + userPassword;
        }
    }

    public static String[] extractAuthInfo(String tokens) {
        // A limit of -1 keeps trailing empty fields, so "user|db|" still yields three tokens, the
        // last one empty. Input with fewer than three tokens throws
        // ArrayIndexOutOfBoundsException.
        String[] authTokens = tokens.split("\\" + MongoConstants.AUTH_TOKEN_DIV, -1);
        try {
            return new String[]{authTokens[0], authTokens[1], ENCRYPTER.decrypt(authTokens[2])};
        } catch (EncryptionException e) {
            // Password is not encrypted
            return new String[]{authTokens[0], authTokens[1], authTokens[2]};
        }
    }

    public static String saveSeedInfo(String host, String port) {
        return host + MongoConstants.AUTH_TOKEN_DIV + port;
    }

    public static String[] extractSeedInfo(String tokens) {
        // With no limit, trailing empty fields are dropped, so "host|" yields one token and
        // reading index 1 throws.
        String[] seedTokens = tokens.split("\\" + MongoConstants.AUTH_TOKEN_DIV);
        return new String[]{seedTokens[0], seedTokens[1]};
    }

    @NotNull
    public static DBObject cloneObject(Object object) {
        if (object instanceof BasicDBObject) {
            return (BasicDBObject) ((BasicDBObject) object).copy();
        }
        if (object instanceof BasicDBList) {
            return (BasicDBList) ((BasicDBList) object).copy();
        }
        if (object instanceof DBObject) {
            return (DBObject) object;
        }
        throw new IllegalArgumentException("Can't copy object [" + object + "]");
    }

    @Nullable
    public static String[] getHostnamesFromURL(@NotNull String url) {
        if (!isValidURL(url) || !url.contains("://")) {
            return null;
        }
        String hostnames = url.substring(url.indexOf("://") + 3);
        final int userPos = hostnames.indexOf('@');
        if (userPos != -1) {
            hostnames = hostnames.substring(userPos + 1);
        }
        final int optsPos = hostnames.indexOf('/');
        if (optsPos != -1) {
            hostnames = hostnames.substring(0, optsPos);
        }
        return CommonUtils.split(hostnames, ",");
    }

    /**
     * Checks only that the URL is non-empty and does not start with the legacy prefix; it does not
     * parse the rest of the URL.
     */
    public static boolean isValidURL(String url) {
        return !CommonUtils.isEmpty(url) && !url.startsWith(MongoConstants.LEGACY_URL_PREFIX);
    }
}
