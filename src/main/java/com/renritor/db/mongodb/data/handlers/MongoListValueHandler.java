/*
 * Handles list values in MongoDB data, converting native map values through the data source's
 * document data manager and creating empty list wrappers for new values. A new list reuses the
 * component type of the list already held in the attribute's container, when there is one. Binding
 * lists as statement parameters is refused.
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.data.MGListValue;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.document.DocumentDataManager;
import com.renritor.model.document.data.DBDocumentUtils;
import com.renritor.model.document.data.DBMapElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.data.DBDValueHandlerComposite;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataType;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Still registered by the value handler provider for ARRAY attributes.
 */
@Deprecated
public class MongoListValueHandler extends MongoBaseValueHandler implements DBDValueHandlerComposite
{
    public static final MongoListValueHandler INSTANCE = new MongoListValueHandler();

    @Override
    public Class<List> getValueObjectType(DBSTypedObject attribute) {
        return List.class;
    }

    @Override
    public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
        // Without a document data manager for the data source no conversion is possible, so the
        // call fails with a not-supported error.
        DocumentDataManager dataManager = DBDocumentUtils.getDocumentDataManager(session.getDataSource());
        if (dataManager != null) {
            // Only maps are converted to the manager's map form; lists and other values, including
            // null, are returned untouched.
            if (object instanceof Map) {
                return dataManager.convertNativeDocumentToMap(object);
            }
            return object;
        }
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    protected void bindParameter(MGSession session, MGCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException {
        // Lists cannot be bound as statement parameters.
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public Object createNewValueObject(DBCSession session, DBSTypedObject type) {
            DBSDataType dataType = null;
        // Both interfaces are required: the map element gives access to the container, and the
        // attribute form is the key used to read the current value from it.
        if (type instanceof DBMapElement && type instanceof DBSAttributeBase) {
            Object attributeValue = ((DBMapElement) type).getContainer().getAttributeValue((DBSAttributeBase) type);
            // If the current value is not a list wrapper, the component type stays null and the
            // new list is untyped.
            if (attributeValue instanceof MGListValue) {
                dataType = ((MGListValue) attributeValue).getComponentType();
            }
        }
        // The new list always starts empty, backed by a fresh ArrayList.
        return new MGListValue((MGDataSource) session.getDataSource(), new ArrayList<>(), dataType);
    }

}
