/*
 * Handles MongoDB embedded documents as composite map values. Values read from a result set are
 * wrapped as MongoMapValue over the fetched DBObject, and new values start as an empty
 * BasicDBObject wrapped the same way. getValueFromObject accepts plain Maps and null. Display
 * shows JSON for MongoMapValue and a fixed placeholder for any other value, null included.
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.data.MongoMapValue;
import com.renritor.db.mongodb.exec.MongoCustomStatement;
import com.renritor.db.mongodb.exec.MongoSession;
import com.renritor.db.mongodb.model.MongoDataSource;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandlerComposite;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class MongoMapValueHandler extends MongoBaseValueHandler implements DBDValueHandlerComposite {

    public static final MongoMapValueHandler INSTANCE = new MongoMapValueHandler();

    @NotNull
    @Override
    public Class<Map> getValueObjectType(@NotNull DBSTypedObject attribute)
    {
        return Map.class;
    }

    @NotNull
    @Override
    public String getValueDisplayString(@NotNull DBSTypedObject column, Object value, @NotNull DBDDisplayFormat format)
    {
        if (value instanceof MongoMapValue) {
            return ((MongoMapValue) value).toJson();
        }
        // Null and plain Map values both land here, so they show as "#map" rather than their
        // contents.
        return "#map"; //$NON-NLS-1$
    }

    @Override
    public Object getValueFromObject(@NotNull DBCSession session, @NotNull DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException
    {
        if (object == null) {
            // Null becomes an empty HashMap, not null.
            return new HashMap<>();
        } else if (object instanceof Map) {
            // With copy set the copy is shallow: keys and values are shared with the source map.
            return copy ? new HashMap<>((Map) object) : object;
        }
        throw new DBCException("Unsupported struct type: " + object.getClass().getName()); //$NON-NLS-1$
    }

    @Override
    public final Object fetchValueObject(@NotNull DBCSession session, @NotNull DBCResultSet resultSet, @NotNull DBSTypedObject type, int index) throws DBCException {
        // The base handler's fetched value is cast to DBObject, so a value of another type fails
        // with ClassCastException, while null passes through the cast into MongoMapValue. The
        // method is final, so subclasses cannot change this wrapping.
        DBObject columnValue = (DBObject) super.fetchValueObject(session, resultSet, type, index);
        return new MongoMapValue((MongoDataSource) session.getDataSource(), columnValue, null);
    }

    @Override
    protected void bindParameter(MongoSession session, MongoCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException {

    }

    @Override
    public Object createNewValueObject(@NotNull DBCSession session, @NotNull DBSTypedObject type)
    {
        // New values are wrapped like fetched ones, over an empty BasicDBObject with the third
        // constructor argument left null.
        return new MongoMapValue((MongoDataSource) session.getDataSource(), new BasicDBObject(), null);
    }

}
