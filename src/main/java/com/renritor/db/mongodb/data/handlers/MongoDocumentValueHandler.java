/*
 * Handles whole MongoDB documents, turning raw BSON documents, plain maps, existing wrappers or
 * nothing into MGDocument values bound to the session's MGDataSource. Values fetched from a result
 * set go through the base handler's positional read, and a bare BSON list is wrapped in a
 * single-entry document so it can be shown as one. Binding a document as a statement parameter is
 * refused. New values are either an empty list wrapper for array-kind attributes or an empty
 * document that already carries a fresh ObjectId under "_id".
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.data.MGListValue;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.document.data.DBDocumentElement;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.data.DBDComplexValue;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandlerComposite;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class MongoDocumentValueHandler extends MongoBaseValueHandler
    implements DBDValueHandlerComposite {

    /**
     * Shared stateless instance returned by the value handler provider for DOCUMENT attributes.
     */
    public static final MongoDocumentValueHandler INSTANCE = new MongoDocumentValueHandler();

    @Override
    public Class<DBObject> getValueObjectType(DBSTypedObject attribute) {
        return DBObject.class;
    }

    @Override
    public String getValueContentType(DBSTypedObject attribute) {
        return "text/json";
    }

    @Override
    public String getValueDisplayString(DBSTypedObject column, Object value, DBDDisplayFormat format) {
        // Mongo objects and complex values render their own text form; anything else shows the
        // fixed placeholder.
        if (value instanceof DBObject || value instanceof DBDComplexValue) {
            return value.toString();
        }
        return "#document";

    }

    @Override
    public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
        // A null source yields an empty document rather than null, so callers always receive an
        // editable wrapper.
        if (object == null) {
            return new MGDocument((MGDataSource) session.getDataSource(), new Document());
        }
        if (object instanceof Document) {
            // The raw document is cloned only when the caller asks for a copy; otherwise the
            // wrapper shares it.
            if (copy) {
                object = MGUtils.cloneObject(object);
            }
            return new MGDocument((MGDataSource) session.getDataSource(), (Document) object);
        }
        // Maps are rebuilt with their element wrappers unwrapped before being turned into a BSON
        // document.
        if (object instanceof Map<?,?> map) {
            return new MGDocument((MGDataSource) session.getDataSource(), new Document(convertMapToDocumentFormat((Map)object)));
        }
        final MGDocument srcDocument = object instanceof MGDocument ? (MGDocument) object : null;
        // An existing MGDocument is always deep-cloned, whatever the copy flag, and keeps its own
        // data source.
        if (srcDocument != null) {
            return new MGDocument(srcDocument.getDataSource(), (Document) MGUtils.cloneObject(srcDocument.getRawValue()));
        }
        // Values of any other type pass through unchanged.
        return object;
    }

    /**
     * A LinkedHashMap keeps the source map's key order. Only top-level values are unwrapped;
     * nested maps are copied as they are.
     */
    private static Map<Object, Object> convertMapToDocumentFormat(Map<Object, Object> objectMap) {
        Map<Object, Object> result = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> entry : objectMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DBDocumentElement wrapper) {
                value  = wrapper.objectValue();
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    @Override
    public final Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index)
        throws DBCException {
        Object columnValue = super.fetchValueObject(session, resultSet, type, index);
        // A BSON list is stored under an empty-string key, giving a one-field document so the cast
        // below succeeds; any other non-null fetched value must already be a Document.
        if (columnValue instanceof BasicDBList) {
            columnValue = new Document("", columnValue);
        }
        return new MGDocument((MGDataSource) session.getDataSource(), (Document) columnValue);
    }

    /**
     * Documents cannot be bound as statement parameters.
     */
    @Override
    protected void bindParameter(MGSession session, MGCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public Object createNewValueObject(DBCSession session, DBSTypedObject type) throws DBCException {
        // Array-kind attributes get an empty list wrapper instead of a document.
        if (type.getDataKind() == DBPDataKind.ARRAY) {
            return new MGListValue((MGDataSource) session.getDataSource(), new BasicDBList());
        }
        Document emptyDocument = new Document();
        // A fresh ObjectId is generated client-side so the new document has an identifier before
        // it is saved.
        emptyDocument.put("_id", new ObjectId());
        return new MGDocument((MGDataSource) session.getDataSource(), emptyDocument);
    }

}
