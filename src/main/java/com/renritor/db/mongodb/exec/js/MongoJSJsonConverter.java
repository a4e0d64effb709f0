/*
 * Builds toJSON functions that let script-side JSON serialization handle the Java BSON values
 * exposed to Rhino. supports lists the handled classes, and createToJson returns a zero-argument
 * function bound to one class. That function unwraps `this`, checks its class and converts it
 * recursively. ObjectId becomes hex text, Date becomes UTC ISO-8601 text with milliseconds, and
 * Decimal128 becomes {"$numberDecimal": text}. Binary becomes base64, a Map becomes a JS object, a
 * Collection becomes a JS array, and any other value goes through Context.javaToJS.
 */
package com.renritor.db.mongodb.exec.js;

import java.io.Serializable;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.SerializableCallable;
import org.mozilla.javascript.Wrapper;

final class MongoJSJsonConverter {
    /**
     * Always prints exactly three fractional digits, so epoch 1500 ms formats as
     * 1970-01-01T00:00:01.500Z.
     */
    private static final DateTimeFormatter DATE_FORMAT = new DateTimeFormatterBuilder()
        .appendInstant(3)
        .toFormatter();

    private MongoJSJsonConverter() {}

    static boolean supports(Object value) {
        return value instanceof ObjectId ||
               value instanceof Date ||
               value instanceof Decimal128 ||
               value instanceof Binary ||
               value instanceof Map ||
               value instanceof Collection;
    }

    /**
     * The intersection cast makes the lambda Serializable as well as callable, which the
     * LambdaFunction constructor accepts.
     */
    static LambdaFunction createToJson(Scriptable scope, Class<?> valueClass) {
        return new LambdaFunction(scope, "toJSON", 0,
            (SerializableCallable & Serializable) (cx, jsScope, thisObj, args) -> {
                // The receiver usually arrives as a Java wrapper, so it is unwrapped first; a
                // receiver of another class, such as one reached by calling the function on a
                // different object, raises a TypeError.
                var receiver = thisObj instanceof Wrapper wrapper ? wrapper.unwrap() : thisObj;
                if (!valueClass.isInstance(receiver)) {
                    throw ScriptRuntime.typeError("Incompatible BSON toJSON receiver");
                }
                // A fresh identity map per call tracks converted containers by identity, so equal
                // but distinct maps are each converted, and a container met again reuses its JS
                // object instead of recursing without end.
                return convert(cx, jsScope, receiver, new IdentityHashMap<>());
            });
    }

    private static Object convert(Context context, Scriptable scope, Object value, Map<Object, Scriptable> converted) {
        if (value instanceof Wrapper wrapper) {
            value = wrapper.unwrap();
        }
        if (value == null) {
            return null;
        }
        if (converted.containsKey(value)) {
            return converted.get(value);
        }
        return switch (value) {
            case ObjectId objectId -> objectId.toHexString();
            // Uses the millisecond value only, so the result is always in UTC: a Date at epoch 0
            // gives 1970-01-01T00:00:00.000Z.
            case Date date -> DATE_FORMAT.format(Instant.ofEpochMilli(date.getTime()));
            // Kept as its decimal string so no precision is lost through a JS number, e.g. 1.10
            // gives {"$numberDecimal": "1.10"}.
            case Decimal128 decimal -> {
                var result = context.newObject(scope);
                result.put("$numberDecimal", result, decimal.toString());
                yield result;
            }
            // Only the bytes are encoded; the Binary subtype is not part of the output.
            case Binary binary -> Base64.getEncoder().encodeToString(binary.getData());
            case Map<?, ?> map -> {
                var result = context.newObject(scope);
                // Registered before its entries are converted, so an entry that refers back to
                // this map resolves to this same JS object.
                converted.put(value, result);
                for (var entry : map.entrySet()) {
                    var jsonValue = convert(context, scope, entry.getValue(), converted);
                    // Keys are turned into strings, so an Integer key 1 becomes property "1";
                    // EMPTY attributes leave the property writable, enumerable and configurable.
                    ScriptableObject.defineProperty(result, Context.toString(entry.getKey()), jsonValue, ScriptableObject.EMPTY);
                }
                yield result;
            }
            case Collection<?> collection -> {
                // Elements fill the array in the collection's iteration order, at indexes 0 to
                // size minus 1.
                var result = context.newArray(scope, collection.size());
                converted.put(value, result);
                var index = 0;
                for (var item : collection) {
                    result.put(index++, result, convert(context, scope, item, converted));
                }
                yield result;
            }
            // Strings, numbers, booleans and other values are handed to Rhino's normal Java
            // conversion, which uses the context's wrap factory.
            default -> Context.javaToJS(value, scope, context);
        };
    }
}
