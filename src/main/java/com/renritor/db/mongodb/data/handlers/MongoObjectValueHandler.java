package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;
import com.renritor.model.document.data.DBDocumentElement;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.bson.BsonBinarySubType;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Handler for values of no more specific kind: UUIDs, ids and other BSON values.
 */
public class MongoObjectValueHandler extends MongoBaseValueHandler {

    public static final MongoObjectValueHandler INSTANCE = new MongoObjectValueHandler();

    /**
     * Reads the 16 bytes of a UUID binary in big-endian order, as the standard subtype 4 stores
     * them.
     */
    public static UUID fromStandardBinaryUUID(Binary binary) {
        // The first getLong reads bytes 0–7 and the second bytes 8–15; Java evaluates arguments
        // left to right. Data shorter than 16 bytes throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(binary.getData());
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /**
     * Inverse of fromStandardBinaryUUID: converting there and back gives the same UUID.
     */
    public static Binary toStandardBinaryUUID(UUID uuid) {
        byte[] data = ByteBuffer.allocate(16)
            .putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits())
            .array();
        return new Binary(BsonBinarySubType.UUID_STANDARD, data);
    }

    @NotNull
    @Override
    public Class<Object> getValueObjectType(@NotNull DBSTypedObject attribute)
    {
        return Object.class;
    }

    @NotNull
    @Override
    public String getValueDisplayString(@NotNull DBSTypedObject column, Object value, @NotNull DBDDisplayFormat format)
    {
        if (value instanceof DBDocumentElement element) {
            value = element.objectValue();
        }
        if (value instanceof ObjectId objectId) {
            return objectId.toHexString();
        } else if (value instanceof Binary binary && binary.getType() == BsonBinarySubType.UUID_STANDARD.getValue()) {
            return fromStandardBinaryUUID(binary).toString();
        }
        return super.getValueDisplayString(column, value, format);
    }

    @Override
    public Object getValueFromObject(@NotNull DBCSession session, @NotNull DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException
    {
        // Edited text is read back as a UUID or an ObjectId when it has that form, else kept as
        // text. Other values are returned as they are.
        if (object instanceof CharSequence) {
            String text = object.toString().trim();
            // The two forms cannot overlap: an ObjectId is 24 characters, a canonical UUID 36.
            if (ObjectId.isValid(text)) {
                return new ObjectId(text);
            }
            // Only the canonical 36-character form: UUID.fromString also takes shorter groups.
            if (text.length() == 36) {
                try {
                    // Yields a java.util.UUID, not a subtype-4 Binary.
                    return UUID.fromString(text);
                } catch (IllegalArgumentException e) {
                    // Malformed 36-character text stays text instead of failing the edit.
                    return object;
                }
            }
        }
        return object;
    }

    @Override
    protected void bindParameter(MGSession session, MGCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException {

    }
}
