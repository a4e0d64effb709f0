/*
 * Converts values coming out of Rhino scripts into Java values the MongoDB driver can encode.
 * unwrapObject recurses through Maps and JS objects: Maps become LinkedHashMap copies, arrays and
 * Java lists become BasicDBList, dates become Date, and Java wrappers give their inner object. A
 * JS object it cannot map becomes null, with a debug log entry. The document builders wrap
 * unwrapped maps in Document, and the ObjectId helpers build or read ids.
 */
package com.renritor.db.mongodb.exec.js;

import com.mongodb.BasicDBList;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.types.ObjectId;
import org.jkiss.dbeaver.Log;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaList;
import org.mozilla.javascript.NativeJavaMap;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class MongoJSUtils {
    private static final Log log = Log.getLog(MongoJSUtils.class);

    /**
     * Each input map is copied and unwrapped, so the caller's maps are left as they are and key
     * order is kept.
     */
    public static List<? extends Document> createDocumentList(List<Map<String, Object>> documents) {
        List<Document> result = new ArrayList<>();
        for (Map<String, Object> item : documents) {
            result.add(new Document(unwrapMap(item)));
        }
        return result;
    }

    public static Map<String, Object> unwrapMap(Map<String, Object> map) {
        // The LinkedHashMap copy keeps key order, which matters for commands whose first key names
        // the command; values are replaced in place on the copy only.
        Map<String, Object> uMap = new LinkedHashMap<>(map);
        for (Map.Entry<String, Object> entry : uMap.entrySet()) {
            Object uValue = unwrapObject(entry.getValue());
            entry.setValue(uValue);
        }
        return uMap;
    }

    public static Document createBasicDocument(Map<String, Object> document) {
        return new Document(unwrapMap(document));
    }

    static Document createDocument(Map<String, Object> document) {
        return new Document(unwrapMap(document));
    }

    public static Object unwrapObject(Object obj) {
        // Any Map takes this branch first, including a script object that also implements Map.
        if (obj instanceof Map) {
            return unwrapMap((Map<String, Object>) obj);
        } else if (obj instanceof Scriptable) {
            // Convert JS objects to Java values
            Object uValue = null;
            Scriptable jsObject = (Scriptable) obj;
            if (jsObject instanceof MongoJSSafeScriptableProxy proxy) {
                // The proxy is stripped so that the class name below is the wrapped object's own.
                jsObject = proxy.scriptable();
            }
            switch (jsObject.getClassName()) {
                // The number is the epoch milliseconds, and the long cast drops any fraction, so
                // 1500.9 gives 1500.
                case "Date" -> uValue = new Date((long) ScriptRuntime.toNumber(jsObject));
                case "Array" -> {
                    NativeArray list = (NativeArray) jsObject;
                    List<Object> uList = new BasicDBList();
                    for (Object item : list) {
                        uList.add(unwrapObject(item));
                    }
                    uValue = uList;
                }
                // The inner Java object is returned as it is, without recursion.
                case "JavaObject" -> uValue = ((NativeJavaObject) jsObject).unwrap();
                case "JavaMap" -> uValue = unwrapMap((Map<String, Object>) ((NativeJavaMap) jsObject).unwrap());
                case "JavaList" -> {
                    List<Object> list = (List<Object>) ((NativeJavaList) jsObject).unwrap();
                    List<Object> uList = new BasicDBList();
                    for (Object item : list) {
                        uList.add(unwrapObject(item));
                    }
                    uValue = uList;
                }
                // Any other class name, such as a function, leaves uValue null.
                default -> {
                }
            }

            if (uValue == null) {
                log.debug("WARNING: Cannot unwrap JS object " + jsObject.getClassName() + " [" + jsObject.toString() + "]. Convert to null.");
            }
            return uValue;
        }
        // Values that are neither Maps nor script objects, such as strings, numbers or ObjectIds,
        // pass through unchanged.
        return obj;
    }

    public static ObjectId createObjectId(String id) {
        // new ObjectId(String) throws IllegalArgumentException for text that is not a valid id;
        // the processor's ObjectId constructor turns that into a TypeError.
        return new ObjectId(id);
    }

    /**
     * A non-ObjectId value is placed in a one-field document {id: value} and decoded with
     * DocumentCodec, so BsonInt32 5 comes back as Integer 5 and BsonString "a" as "a".
     */
    static Object getObjectId(BsonValue docId) {
        // An ObjectId id gives the ObjectId; an id of another type gives its plain Java value.
        return docId.isObjectId() ? docId.asObjectId().getValue()
            : new DocumentCodec().decode(new BsonDocumentReader(new BsonDocument("id", docId)), DecoderContext.builder().build()).get("id");
    }

}
