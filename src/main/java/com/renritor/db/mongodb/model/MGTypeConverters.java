/*
 * Gson adapters turn BSON driver values (ObjectId, Binary, Date, BsonTimestamp and Decimal128)
 * into JSON text. The adapters are independent and share no state. ObjectIdTypeAdapter and
 * UUIDTypeAdapter expose a shared INSTANCE; the others are created by whoever registers them.
 * Every write method emits JSON null for a null value. Dates and timestamps both go through
 * JSONUtils ISO formatting, so a timestamp appears as the date of its seconds.
 */
package com.renritor.db.mongodb.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.bson.BsonBinarySubType;
import org.bson.BsonTimestamp;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.data.json.JSONUtils;

/**
 * Gson converters for BSON values. Values are written in the typed (extended JSON) forms that
 * BasicDBObject.parse reads back, so a serialized document parses to the same value types.
 */
public class MGTypeConverters {

    /**
     * ObjectId is written as {"$oid": "..."}.
     */
    public static class ObjectIdTypeAdapter extends TypeAdapter<ObjectId> {
        /**
         * The adapter has no fields, so one instance can be registered for every Gson builder that
         * needs it.
         */
        public static final ObjectIdTypeAdapter INSTANCE = new ObjectIdTypeAdapter();

        @Override
        public void write(JsonWriter jsonWriter, ObjectId objectId) throws IOException {
            if (objectId == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.beginObject().name("$oid").value(objectId.toHexString()).endObject();
            }
        }

        @Override
        public ObjectId read(JsonReader jsonReader) throws IOException {
            jsonReader.beginObject();
            // The field name is consumed without being checked, so any single-field object whose
            // value is an ObjectId hex string is accepted. A second field makes endObject throw.
            jsonReader.nextName();
            ObjectId objectId = new ObjectId(jsonReader.nextString());
            jsonReader.endObject();
            return objectId;
        }
    }

    /**
     * A standard UUID binary is written as {"$uuid": "..."}, any other binary as
     * {"$binary": {"base64": "...", "subType": "xx"}}.
     */
    public static class UUIDTypeAdapter extends TypeAdapter<Binary> {
        public static final UUIDTypeAdapter INSTANCE = new UUIDTypeAdapter();

        @Override
        public void write(JsonWriter jsonWriter, Binary binary) throws IOException {
            if (binary == null) {
                jsonWriter.nullValue();
            } else if (binary.getType() == BsonBinarySubType.UUID_STANDARD.getValue() && binary.getData().length == 16) {
                // Only subtype UUID_STANDARD with exactly 16 bytes reaches here. ByteBuffer reads
                // big-endian by default, so bytes 0-7 become the most significant half of the UUID
                // and bytes 8-15 the least significant half.
                ByteBuffer buffer = ByteBuffer.wrap(binary.getData());
                jsonWriter.beginObject().name("$uuid").value(new UUID(buffer.getLong(), buffer.getLong()).toString()).endObject();
            } else {
                // Every other binary lands here, including a standard-UUID subtype of the wrong
                // length. The byte subtype is printed as two lowercase hex digits; a negative byte
                // is formatted unsigned, e.g. type 0 gives "00" and (byte) 0x80 gives "80".
                jsonWriter.beginObject().name("$binary").beginObject()
                    .name("base64").value(Base64.getEncoder().encodeToString(binary.getData()))
                    .name("subType").value(String.format("%02x", binary.getType()))
                    .endObject().endObject();
            }
        }

        @Override
        public Binary read(JsonReader jsonReader) throws IOException {
            return null;
        }
    }

    /**
     * Handles Date both for Gson's streaming writer and for its tree-model serializer and
     * deserializer. Both directions go through JSONUtils.
     */
    public static class ISODateTypeConverter extends TypeAdapter<Date> implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type srcType, JsonSerializationContext context) {
            return new JsonPrimitive(JSONUtils.formatISODate(src));
        }

        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            return JSONUtils.parseDate(json.getAsString());
        }

        @Override
        public void write(JsonWriter jsonWriter, Date date) throws IOException {
            if (date == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.jsonValue(JSONUtils.formatISODate(date));
            }
        }

        @Override
        public Date read(JsonReader jsonReader) throws IOException {
            return null;
        }
    }

    /**
     * Shows a BsonTimestamp as the date of its seconds field. The increment part is not written.
     */
    public static class BsonTimestampConverter extends TypeAdapter<BsonTimestamp> implements JsonSerializer<BsonTimestamp>, JsonDeserializer<BsonTimestamp> {
        @Override
        public JsonElement serialize(BsonTimestamp src, Type srcType, JsonSerializationContext context) {
            return new JsonPrimitive(JSONUtils.formatISODate(getDate(src)));
        }

        @Override
        public BsonTimestamp deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Text holds no increment, so a parsed timestamp always gets increment 0. Milliseconds
            // are truncated, e.g. 1500 ms gives 1 second.
            Date date = JSONUtils.parseDate(json.getAsString());
            // BsonTimestamp keeps seconds, not milliseconds
            return date == null ? null : new BsonTimestamp((int) (date.getTime() / 1000L), 0);
        }

        @Override
        public void write(JsonWriter jsonWriter, BsonTimestamp date) throws IOException {
            if (date == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.jsonValue(JSONUtils.formatISODate(getDate(date)));
            }
        }

        @NotNull
        private static Date getDate(BsonTimestamp date) {
            // getTime is int seconds. Multiplying by 1000L keeps the product in long, so
            // 2,000,000,000 seconds gives 2,000,000,000,000 ms instead of overflowing int.
            return new Date(date.getTime() * 1000L);
        }

        @Override
        public BsonTimestamp read(JsonReader jsonReader) throws IOException {
            return null;
        }
    }

    /**
     * The decimal text is written as {"$numberDecimal": "12.50"}, so it parses back as a
     * Decimal128 and 12.50 stays 12.50.
     */
    public static class Decimal128TypeConverter extends TypeAdapter<Decimal128> {
        @Override
        public void write(JsonWriter jsonWriter, Decimal128 decimal128) throws IOException {
            if (decimal128 == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.beginObject().name("$numberDecimal").value(decimal128.toString()).endObject();
            }
        }

        @Override
        public Decimal128 read(JsonReader jsonReader) throws IOException {
            return null;
        }
    }
}
