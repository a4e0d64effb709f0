/*
 * Wraps a MongoDB DBObject document as a composite value that can be shown and edited field by
 * field, and also serves as its own data type. updateContents stores the document and builds
 * attributeValues, which maps each key to its value after MongoUtils.wrapMongoValue has wrapped it
 * with this object as parent. getAttributes builds fresh MapAttribute descriptors from the
 * document keys on every call. setAttributeValue writes the raw form into the document and the
 * given value into the map, then drops the cached JSON. A Gson instance shared by all instances,
 * with converters for ObjectId, Date, Decimal128 and BsonTimestamp, produces toJson's output.
 */
package com.renritor.db.mongodb.data;

import com.renritor.db.mongodb.MongoUtils;
import com.renritor.db.mongodb.model.MongoDataSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import com.mongodb.DBObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bson.BsonTimestamp;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDComposite;
import org.jkiss.dbeaver.model.data.DBDValueCloneable;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.struct.AbstractAttribute;
import org.jkiss.dbeaver.model.impl.struct.AbstractDataType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataType;
import org.jkiss.dbeaver.model.struct.DBSTypedObjectEx;
import org.jkiss.utils.CommonUtils;

public class MongoMapValue extends AbstractDataType<MongoDataSource> implements DBDComposite, DBDValueCloneable {

    /**
     * Shared by every instance, and assigned once in the static block below.
     */
    public static Gson JSON_BUILDER;

    static {
        JSON_BUILDER = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(ObjectId.class, new MongoMapValue.ObjectIdTypeConverter())
            .registerTypeAdapter(Date.class, new MongoMapValue.ISODateTypeConverter())
            .registerTypeAdapter(Decimal128.class, new Decimal128TypeConverter())
            .registerTypeAdapter(BsonTimestamp.class, new BsonTimestampConverter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .serializeNulls()
            .create();
    }

    @Nullable
    private DBObject contents;

    @Nullable
    private Object parent;

    @NotNull
    private Map<String, Object> attributeValues;

    /**
     * Cache for toJson, cleared whenever the document or any field changes.
     */
    private transient String json;
    /**
     * Ends up true right after construction, because the constructor runs updateContents; none of
     * the methods here sets it back to false.
     */
    private boolean modified;

    /**
     * A null parent marks a top-level document, which MapAttribute uses to give the root "_id"
     * field a fixed type.
     */
    public MongoMapValue(@NotNull MongoDataSource dataSource, @Nullable DBObject sourceData, @Nullable Object parent) {
        super(dataSource);
        this.parent = parent;

        updateContents(sourceData);
    }

    @Override
    public DBObject getRawValue() {
        return contents;
    }

    @Override
    public boolean isNull() {
        return contents == null;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public void release() {
        // Only the document reference is dropped; attributeValues and any cached JSON stay, so
        // getAttributeValue and toString still answer from the old map.
        contents = null;
    }

    @NotNull
    @Override
    public String getTypeName() {
        return "DBObject";
    }

    @Nullable
    @Override
    public DBSDataType getComponentType(@NotNull DBRProgressMonitor monitor) throws DBException {
        return getDataSource().getDataType(9);
    }

    @Override
    public int getTypeID() {
        return 2;
    }

    @Override
    public DBPDataKind getDataKind() {
        return DBPDataKind.STRUCT;
    }

    @Override
    public DBSDataType getDataType() {
        return this;
    }

    @NotNull
    @Override
    public DBSAttributeBase[] getAttributes() {
        if (contents == null) {
            return new DBSAttributeBase[0];
        }
        // Attributes follow the document's key iteration order.
        Set<String> keySet = contents.keySet();
        DBSAttributeBase[] attrs = new DBSAttributeBase[keySet.size()];
        int index = 0;
        for (String key : keySet) {
            // Java evaluates attrs[index++] before the constructor arguments, so the first key
            // goes into slot 0 with ordinal position 1; positions run from 1.
            attrs[index++] = new MapAttribute(index, key, contents.get(key));
        }
        return attrs;
    }

    @Nullable
    @Override
    public Object getAttributeValue(@NotNull DBSAttributeBase attribute) {
        // The lookup is by name only, so any attribute with a matching name gets this map's value,
        // and an unknown name gives null.
        return attributeValues.get(attribute.getName());
    }

    @Override
    public void setAttributeValue(@NotNull DBSAttributeBase attribute, @Nullable Object value) {
        if (contents != null) {
            // The document receives the raw form from DBUtils.getRawValue, while attributeValues
            // keeps the value as given. With a null document, only the map is updated.
            contents.put(attribute.getName(), DBUtils.getRawValue(value));
        }
        attributeValues.put(attribute.getName(), value);
        this.json = null;
        this.modified = true;
    }

    @Override
    public MongoMapValue cloneValue(DBRProgressMonitor monitor) throws DBCException {
        // The document is copied with MongoUtils.cloneObject and re-wrapped by the constructor, so
        // the clone gets fresh wrapped field values and starts out modified.
        return new MongoMapValue(getDataSource(), MongoUtils.cloneObject(contents), parent);
    }

    public String toJson() {
        // Computed on the first call after a change and reused until the next change; Gson writes
        // a null document as "null".
        if (json == null) {
            json = JSON_BUILDER.toJson(contents);
        }
        return json;
    }

    void updateContents(@Nullable DBObject sourceData) {
        this.contents = sourceData;
        // Replacing the map discards all earlier wrapped values; LinkedHashMap keeps the
        // document's key order.
        this.attributeValues = new LinkedHashMap<>();
        if (contents != null) {
            for (String key : contents.keySet()) {
                Object value = MongoUtils.wrapMongoValue(getDataSource(), contents.get(key), this);
                attributeValues.put(key, value);
            }
        }
        this.json = null;
        // Every load counts as a modification, including the constructor's first one.
        modified = true;
    }

    @Override
    public String toString() {
        // Shows the wrapped field values, not the JSON form.
        return attributeValues.toString();
    }

    private class MapAttribute extends AbstractAttribute implements DBSAttributeBase, MapElement, DBSTypedObjectEx
    {
        MapAttribute(int index, String name, Object value) {
            int valueType;
            // Only an "_id" in the root document gets the fixed type; nested "_id" fields resolve
            // from their values like any other field.
            if (parent == null && name.equals("_id")) {
                valueType = 1;
            } else {
                valueType = MongoUtils.resolveValueType(value);
            }
            setValueType(valueType);
            setName(name);
            setOrdinalPosition(index);
            // The type for the resolved id must exist in the data source, since its name is read
            // here during construction.
            setTypeName(getDataSource().getDataType(valueType).getName());
        }

        @Override
        public DBPDataKind getDataKind() {
            return getDataSource().resolveDataKind("map", valueType);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MapAttribute)) {
                return false;
            }
            MapAttribute attr = (MapAttribute) obj;
            // Ordinal position is compared too, so two attributes with the same name at different
            // positions are not equal.
            return CommonUtils.equalObjects(name, attr.name) &&
                valueType == attr.valueType &&
                maxLength == attr.maxLength &&
                CommonUtils.equalObjects(scale, attr.scale) &&
                CommonUtils.equalObjects(precision, attr.precision) &&
                CommonUtils.equalObjects(typeName, attr.typeName) &&
                ordinalPosition == attr.ordinalPosition;
        }

        @Override
        public int hashCode() {
            // Adds up the fields that equals compares and narrows the sum to int; name and
            // typeName must be non-null here.
            return (int) (name.hashCode() +
                valueType +
                maxLength +
                CommonUtils.toInt(scale) +
                CommonUtils.toInt(precision) +
                typeName.hashCode() +
                ordinalPosition);
        }

        @Nullable
        @Override
        public DBSDataType getDataType() {
            return getDataSource().getDataType(valueType);
        }

        @Override
        public MongoMapValue getContainer() {
            // Lets code that holds only an attribute reach the map that produced it.
            return MongoMapValue.this;
        }

    }

    public interface MapElement {
        MongoMapValue getContainer();
    }

    public static class ObjectIdTypeConverter implements JsonSerializer<ObjectId>, JsonDeserializer<ObjectId> {
        @Override
        public JsonElement serialize(ObjectId src, Type srcType, JsonSerializationContext context) {
            // An ObjectId is written as its hex string, and deserialize parses that string back;
            // malformed text makes the ObjectId constructor throw.
            return new JsonPrimitive(src.toString());
        }

        @Override
        public ObjectId deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            return new ObjectId(json.getAsString());
        }
    }

}
