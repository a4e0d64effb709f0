/*
 * Turns raw binary column values into MongoContentBytes objects bound to the current session's
 * data source, and renders them for display. getValueFromObject accepts null, an existing
 * MongoContentBytes, a ByteBuffer or a byte array, and rejects anything else with DBCException.
 * Display text comes from the content object itself, with the base handler's rendering used when
 * the content has none.
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.data.MongoContentBytes;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;

import java.nio.ByteBuffer;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.data.DBDContent;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Binary content value handler
 */
public class MongoContentValueHandler extends MongoBaseValueHandler {

    public static final MongoContentValueHandler INSTANCE = new MongoContentValueHandler();

    @NotNull
    @Override
    public Class<DBDContent> getValueObjectType(@NotNull DBSTypedObject attribute)
    {
        return DBDContent.class;
    }

    @Override
    public MongoContentBytes getValueFromObject(@NotNull DBCSession session, @NotNull DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException
    {
        // The session must be an MGSession; any other session type fails here with
        // ClassCastException.
        MGSession mongoSession = (MGSession) session;
        if (object == null) {
            // Null still yields a content object, built with only the data source, so callers get
            // a DBDContent rather than null.
            return new MongoContentBytes(mongoSession.getDataSource());
        } else if (object instanceof MongoContentBytes) {
            MongoContentBytes src = (MongoContentBytes) object;
            // With copy set, a new object is built over src.getData(); otherwise the same instance
            // is returned and shared with the caller.
            return copy ? new MongoContentBytes(mongoSession.getDataSource(), src.getData()) : src;
        } else if (object instanceof ByteBuffer) {
            return new MongoContentBytes(mongoSession.getDataSource(), (ByteBuffer) object);
        } else if (object instanceof byte[]) {
            // ByteBuffer.wrap does not copy the array, so later changes to the array show through
            // the buffer.
            return new MongoContentBytes(mongoSession.getDataSource(), ByteBuffer.wrap((byte[]) object));
        }
        // This is reached only for a non-null object of an unsupported class, so getClass() cannot
        // fail here.
        throw new DBCException("Unsupported struct type: " + object.getClass().getName());
    }

    @Override
    protected void bindParameter(MGSession session, MGCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException {

    }

    @NotNull
    @Override
    public String getValueDisplayString(@NotNull DBSTypedObject column, Object value, @NotNull DBDDisplayFormat format)
    {
        if (value instanceof DBDContent) {
            String result = ((DBDContent) value).getDisplayString(format);
            // A null display string from the content is rendered by the base handler as a null
            // value instead of being returned.
            if (result == null) {
                return super.getValueDisplayString(column, null, format);
            }
            return result;
        } else {
            return super.getValueDisplayString(column, value, format);
        }
    }


}
