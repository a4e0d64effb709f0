package com.renritor.model.document.handlers;

import java.nio.charset.StandardCharsets;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.data.DBDValueHandlerProvider;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.impl.data.BaseValueHandler;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;
import org.jkiss.utils.CommonUtils;

/**
 * Value handlers of the document data sources. This base covers the plain JSON kinds (strings,
 * numbers, booleans, binaries and any other value); subclasses give handlers for their own kinds.
 */
public class DocumentValueHandlerProvider implements DBDValueHandlerProvider {

    public DocumentValueHandlerProvider() {
    }

    @Override
    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject) {
        // Every type gets the plain handler here; subclasses return handlers for their own kinds.
        return PlainValueHandler.INSTANCE;
    }

    /**
     * A document field of a plain kind: read by name from the current row (by position when the
     * type has no name), converted by its data kind.
     */
    static class PlainValueHandler extends BaseValueHandler {

        static final PlainValueHandler INSTANCE = new PlainValueHandler();

        @Override
        public Class<?> getValueObjectType(DBSTypedObject attribute) {
            // Kinds not listed, documents and arrays included, are plain Objects.
            return switch (attribute.getDataKind()) {
                case STRING -> String.class;
                case NUMERIC -> Number.class;
                case BOOLEAN -> Boolean.class;
                case BINARY -> byte[].class;
                default -> Object.class;
            };
        }

        @Override
        public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
            // Null stays null for every kind.
            if (object == null) {
                return null;
            }
            return switch (type.getDataKind()) {
                case STRING -> object.toString();
                // Numbers pass through unchanged; anything else is parsed from its text, e.g. "12"
                // becomes a number.
                case NUMERIC -> object instanceof Number ? object :
                    DBValueFormatting.convertStringToNumber(object.toString(), Number.class, null, validateValue);
                case BOOLEAN -> object instanceof Boolean ? object : CommonUtils.toBoolean(object);
                // With copy set, the array is cloned so later edits do not reach the row's array.
                // Other values become the UTF-8 bytes of their text, e.g. "ab" gives 2 bytes.
                case BINARY -> object instanceof byte[] bytes ? (copy ? bytes.clone() : bytes) :
                    object.toString().getBytes(StandardCharsets.UTF_8);
                default -> object;
            };
        }

        @Override
        public Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException {
            // Named fields are looked up by name, since document rows need not hold the same
            // fields in the same order. Position is used only when there is no name.
            if (type instanceof DBSAttributeBase attribute && attribute.getName() != null) {
                return resultSet.getAttributeValue(attribute.getName());
            }
            return resultSet.getAttributeValue(index);
        }

        @Override
        public void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject columnMetaData, int index, Object value) throws DBCException {
            // Document statements take their values inline, not as bound parameters
            throw new DBCFeatureNotSupportedException();
        }
    }
}
