package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;
import com.renritor.model.document.data.DBDocumentElement;

import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * ObjectId value handler: shows an id as its 24-digit hex string and reads one back from it.
 */
public class MongoIdValueHandler extends MongoBaseValueHandler {

    /**
     * Shared instance: the handler keeps no per-value state.
     */
    public static final MongoIdValueHandler INSTANCE = new MongoIdValueHandler();

    @NotNull
    @Override
    public Class<ObjectId> getValueObjectType(@NotNull DBSTypedObject attribute)
    {
        return ObjectId.class;
    }

    @NotNull
    @Override
    public String getValueDisplayString(@NotNull DBSTypedObject column, Object value, @NotNull DBDDisplayFormat format)
    {
        // Ids inside documents arrive wrapped in a document element.
        if (value instanceof DBDocumentElement element) {
            // Unwrapped before the ObjectId check, so wrapped ids also display as hex.
            value = element.objectValue();
        }
        if (value instanceof ObjectId objectId) {
            return objectId.toHexString();
        }
        return super.getValueDisplayString(column, value, format);
    }

    @Override
    public Object getValueFromObject(@NotNull DBCSession session, @NotNull DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException
    {
        // ObjectId is immutable, so ids and wrapped ids are returned as they are, copy or not.
        if (object == null || object instanceof ObjectId || object instanceof DBDocumentElement) {
            return object;
        }
        // Any object is tried through its text, trimmed, so " 5f1d… " with spaces still parses.
        String text = object.toString().trim();
        // isValid accepts exactly 24 hex digits. Anything else is reported as a DBCException here
        // rather than failing inside the ObjectId constructor.
        if (!ObjectId.isValid(text)) {
            throw new DBCException("Invalid ObjectId: " + text);
        }
        return new ObjectId(text);
    }

    @Override
    protected void bindParameter(MGSession session, MGCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException {

    }
}
