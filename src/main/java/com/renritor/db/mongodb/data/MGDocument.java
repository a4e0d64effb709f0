/*
 * Wraps a BSON Document as an editable document value. It keeps the raw Document and a wrapped map
 * that stays null until the content is built or edited. serializeDocument unwraps the root node to
 * plain maps and lets the data source write it. updateDocument parses text back, wraps it,
 * rebuilds the Document and marks the value modified. makeNativeValue turns the wrapped map back
 * into a Document, or returns the current Document when there is no map.
 */
package com.renritor.db.mongodb.data;

import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.document.data.DBAbstractDocument;
import com.renritor.model.document.data.DBDocumentElement;
import com.renritor.model.document.data.DBMapValue;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.data.DBDValueCloneable;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Mongo document
 */
public class MGDocument extends DBAbstractDocument<MGDataSource, Document> implements DBDValueCloneable {
    private static final Log log = Log.getLog(MGDocument.class);

    private final Document sourceData;

    public MGDocument(MGDataSource dataSource, Document sourceData) {
        super(dataSource, sourceData);
        this.sourceData = sourceData;
    }

    @Override
    public Object getDocumentId() {
        // The id may be stored as a wrapped element, so it is unwrapped first. Binary ids are then
        // re-wrapped through MGUtils, and ids of any other type are returned raw.
        Object id = getRawValue().get("_id");
        if (id instanceof DBDocumentElement wrapper) {
            id = wrapper.objectValue();
        }
        if (id instanceof Binary) {
            return MGUtils.wrapMongoValue(getDataSource(), id, null);
        }
        return id;
    }

    @Override
    public Object getDocumentProperty(String name) {
        return switch (name) {
            case "id" -> getDocumentId();
            case "createTime" -> {
                Object idValue = getRawValue().get("_id");
                // An ObjectId embeds its creation time in seconds, so only ObjectId ids give a
                // time. For example, a string id gives null.
                yield (idValue instanceof ObjectId ? ((ObjectId) idValue).getDate() : null);
            }
            case "idAttributeName" -> "_id";
            default -> null;
        };
    }

    @Override
    public String getDocumentContentType() {
        return "text/json";
    }

    @Override
    public void serializeDocument(DBRProgressMonitor monitor, Writer writer) {
        // The cast assumes the root node unwraps to a map. A null key marks it as the top level.
        Map<String, Object> document = (Map<String, Object>)MGUtils.unwrapMongoValue(dataSource, (String) null, getRootNode());
        getDataSource().serializeDocument(document, writer);
    }

    @Override
    public void updateDocument(DBRProgressMonitor monitor, Reader reader) {
        // rawMap must be set before makeMongoDocument runs. Otherwise that method sees no map and
        // returns the old Document unchanged.
        rawMap = MGUtils.wrapMongoMap(dataSource, dataSource.deserializeDocument(reader), this);
        this.rawValue = makeMongoDocument(this.rawMap);
        markModified();
    }

    @Override
    protected DBMapValue<MGDataSource> makeRawMap() {
        // The cast assumes that wrapping a Document always yields a map value.
        return (DBMapValue<MGDataSource>) MGUtils.wrapMongoValue(getDataSource(), rawValue, null);
    }

    @Override
    public Document makeNativeValue() {
        return makeMongoDocument(rawMap);
    }

    private Document makeMongoDocument(DBMapValue<MGDataSource> rawMap) {
        Document document;
        if (rawMap == null) {
            // Map wasn't changed
            document = getRawValue();
        } else {
            // The edited map is turned back into a Document by a JSON round trip, which can leave
            // wrapped values in it that the loop below replaces.
            document = Document.parse(rawMap.toJson());
        }
        dataSource.updateParseResults(document);

        // Top-level wrapped ObjectIds are replaced with the raw ObjectId, and nested documents
        // (which the parse above wraps too) are unwrapped. Replacing the value of an existing key
        // leaves the map structure unchanged, so the entrySet iteration is not disturbed.
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            if (entry.getValue() instanceof DBDocumentElement wrapper && wrapper.objectValue() instanceof ObjectId) {
                try {
                    document.put(entry.getKey(), wrapper.objectValue());
                } catch (Exception e) {
                    // On failure the wrapped value stays in the document and the loop goes on.
                    log.error("Error converting object ID", e);
                }
            } else if (entry.getValue() instanceof Map) {
                entry.setValue(MGUtils.unwrapMongoValue(dataSource, entry.getKey(), entry.getValue()));
            }
        }
        return document;
    }

    @Override
    public DBDValueCloneable cloneValue(DBRProgressMonitor monitor) throws DBCException {
        // The clone starts from the current Document, so edits made by updateDocument are kept.
        return new MGDocument(dataSource, getRawValue());
    }

}
