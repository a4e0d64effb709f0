/*
 * Wraps one MongoDB document for the generic document layer, exposing its _id and derived
 * properties and converting it to and from JSON text. The document is held in two forms, the
 * driver object and a wrapped map built by makeRawMap; updateDocument rebuilds both from parsed
 * input so they stay in step, then flags the document as modified.
 */
package com.renritor.db.mongodb.data;

import com.renritor.db.mongodb.MongoUtils;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.ee.model.document.data.DBAbstractDocument;
import com.renritor.ee.model.document.data.DBMapValue;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;

import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class MongoDocument extends DBAbstractDocument<MGDataSource, DBObject> {
    private static final Log log = Log.getLog(MongoDocument.class);

    public MongoDocument(@NotNull MGDataSource dataSource, @NotNull DBObject sourceData) {
        super(dataSource, sourceData);
    }

    @Override
    @Nullable
    public Object getDocumentId() {
        return getRawValue().get("_id");
    }

    @Override
    public Object getDocumentProperty(String name) {
        switch (name) {
            case "id":
                return getDocumentId();
            case "createTime":
                // Creation time comes from the timestamp embedded in an ObjectId; any other _id
                // type, or no _id at all, falls through to return null.
                Object id = getRawValue().get("_id");
                if (id instanceof ObjectId) {
                    return ((ObjectId)id).getDate();
                }
                break;
            case "idAttributeName":
                return "_id";
        }
        return null;
    }

    @NotNull
    @Override
    public String getDocumentContentType() {
        return "text/json";
    }

    @Override
    public void serializeDocument(@NotNull DBRProgressMonitor monitor, @NotNull OutputStream stream, Charset charset) throws DBException, IOException {
        try (Writer writer = new OutputStreamWriter(stream, charset)) {
            // The root node is unwrapped into plain Java values before the data source writes it
            // as JSON; closing the writer also closes the caller's stream.
            dataSource.serializeDocument((Map<String, Object>) MongoUtils.unwrapMongoValue(dataSource, null, getRootNode()), writer);
        }
    }

    @Override
    public void updateDocument(@NotNull DBRProgressMonitor monitor, @NotNull InputStream stream, Charset charset) throws DBException, IOException {
        try (Reader reader = new InputStreamReader(stream, charset)) {
            // The map is assigned first because makeMongoDocument builds the driver object from
            // the map's JSON.
            rawMap = new DBMapValue<>(dataSource, this, dataSource.deserializeDocument(reader));
            rawValue = makeMongoDocument(rawMap);
        }
        markModified();
    }

    @Override
    protected DBMapValue<MGDataSource> makeRawMap() {
        return (DBMapValue<MGDataSource>) MongoUtils.wrapMongoValue(getDataSource(), rawValue, null);
    }

    private DBObject makeMongoDocument(DBMapValue<MGDataSource> rawMap) {
        // Re-parse the JSON and restore a string _id to an ObjectId when it is valid
        BasicDBObject basicDBObject = BasicDBObject.parse(rawMap.toJson());
        // ObjectId.isValid accepts 24 hexadecimal characters, so such a string _id becomes an
        // ObjectId while a string like "abc" stays a string; a failed conversion is logged and the
        // string is kept.
        Object docId = basicDBObject.get("_id");
        if (docId instanceof String && ObjectId.isValid((String) docId)) {
            try {
                basicDBObject.put("_id", new ObjectId((String) docId));
            } catch (Exception e) {
                log.error("Error converting object ID", e);
            }
        }
        return basicDBObject;
    }
}
