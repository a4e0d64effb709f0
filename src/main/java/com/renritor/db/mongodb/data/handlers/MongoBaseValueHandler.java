/*
 * Base value handler for MongoDB attributes that reads values from a result set, funnels parameter
 * binding to a subclass hook and chooses filter operators from an attribute's data kind. Reads go
 * by attribute name for named non-document attributes and by position otherwise. Binding casts the
 * generic session and statement to the Mongo types before calling the abstract hook, so subclasses
 * only see Mongo-specific objects.
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.impl.data.BaseValueHandler;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public abstract class MongoBaseValueHandler extends BaseValueHandler
{

    private static final Log log = Log.getLog(MongoBaseValueHandler.class);

    /**
     * Named attributes are looked up by name, since a document's fields are keyed by name.
     * Document-kind attributes and any typed object that is not an attribute fall back to the
     * column position.
     */
    @Override
    public Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException
    {
        if (type instanceof DBSAttributeBase && type.getDataKind() != DBPDataKind.DOCUMENT) {
            return resultSet.getAttributeValue(((DBSAttributeBase) type).getName());
        } else {
            return resultSet.getAttributeValue(index);
        }
    }

    /**
     * Any exception from the casts or from bindParameter, including a DBCException it throws
     * itself, is rethrown wrapped in a new DBCException. Being final, subclasses can change
     * binding only through bindParameter.
     */
    @Override
    public final void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject columnMetaData, int index, Object value) throws DBCException
    {
        try {
            bindParameter((MGSession)session, (MGCustomStatement) statement, columnMetaData, index, value);
        } catch (Exception e) {
            throw new DBCException("Error binding statement parameter", e);
        }
    }

    /**
     * Receives the already cast Mongo session and statement; implementations here either bind the
     * value or throw.
     */
    protected abstract void bindParameter(MGSession session, MGCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException;

    @Override
    public DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute)
    {
        List<DBCLogicalOperator> operators = new ArrayList<>();
        DBPDataKind dataKind = attribute.getDataKind();
        // Booleans get only equality tests, because ordering and IN are not offered for them.
        if (dataKind == DBPDataKind.BOOLEAN) {
            operators.add(DBCLogicalOperator.EQUALS);
            operators.add(DBCLogicalOperator.NOT_EQUALS);
        } else if (
            dataKind == DBPDataKind.NUMERIC ||
            dataKind == DBPDataKind.DATETIME ||
            dataKind == DBPDataKind.STRING ||
            dataKind == DBPDataKind.ROWID) {
            // Ordered kinds get five operators; for example a STRING attribute ends with six once
            // LIKE is added. Kinds not listed, such as DOCUMENT, ARRAY or OBJECT, leave the list
            // empty.
            operators.add(DBCLogicalOperator.EQUALS);
            operators.add(DBCLogicalOperator.NOT_EQUALS);
            operators.add(DBCLogicalOperator.GREATER);
            operators.add(DBCLogicalOperator.LESS);
            operators.add(DBCLogicalOperator.IN);

            if (dataKind == DBPDataKind.STRING) {
                operators.add(DBCLogicalOperator.LIKE);
            }
        }
        // Returns an empty array, never null, when the kind offers no operators.
        return operators.toArray(new DBCLogicalOperator[0]);
    }
}
