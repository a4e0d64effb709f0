/*
 * Deletes one MongoDB document matched by key attribute values, and carries a SQL-like DELETE text
 * for the base statement. The constructor builds that text from the same keys and values.
 * executeStatement builds the actual Mongo filter from keyAttributes and rowValues, which must
 * line up index by index, and setRowValues swaps the values before a later run. Execution runs
 * between beforeExecute and afterExecute, and every failure goes through handleExecuteError.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.data.MongoDocument;
import com.renritor.db.mongodb.exec.MongoBaseStatement;
import com.renritor.db.mongodb.exec.MongoSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * DELETE statement.
 */
@SuppressWarnings("StringBufferReplaceableByString")
public class MongoDeleteStatement extends MongoBaseStatement {

    /**
     * Key columns; position i pairs with rowValues[i].
     */
    private DBSAttributeBase[] keyAttributes;
    private Object[] rowValues;

    public MongoDeleteStatement(
        MongoSession session,
        MGCollection mongoCollection,
        DBSAttributeBase[] keyAttributes,
        Object[] rowValues
    ) {
        super(session, makeQuery(mongoCollection, keyAttributes, rowValues));
        this.collection = mongoCollection;
        this.keyAttributes = keyAttributes;
        this.rowValues = rowValues;
    }

    /**
     * Replaces the values read by the next executeStatement; the array needs at least as many
     * entries as keyAttributes.
     */
    public void setRowValues(Object[] rowValues) {
        this.rowValues = rowValues;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        // This check comes before beforeExecute, so an empty key throws without entering the
        // execute bracket.
        if (keyAttributes.length == 0) {
            throw new DBCException("Empty key specified for delete");
        }
        beforeExecute();
        try {
            DBObject q = new BasicDBObject();
            for (int i = 0; i < keyAttributes.length; i++) {
                Object keyValue = rowValues[i];
                // A whole document given as the key value contributes its id, and the loop goes on
                // to later keys.
                if (keyValue instanceof MongoDocument) {
                    q.put("_id", ((MongoDocument)keyValue).getDocumentId());
                } else if (keyAttributes[i].getName().equals("_id")) {
                    if (keyValue instanceof String) {
                        if (ObjectId.isValid((String) keyValue)) {
                            keyValue = new ObjectId((String) keyValue);
                        }
                        q.put("_id", keyValue);
                        break;
                    } else {
                        q.put("_id", keyValue);
                        break;
                    }
                } else {
                    q.put(collection.getAttributeName(keyAttributes[i]), keyValue);
                }
            }
            writeResult = collection.getCollection(getSession()).remove(q);
            // A count of zero means nothing matched. The exception is thrown inside the try, so it
            // also passes through handleExecuteError.
            if (writeResult.getN() == 0) {
                throw new DBCException("Document wasn't deleted: " + writeResult);
            }

            // False means the delete yields no cursor result.
            return false;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            afterExecute();
        }
    }

    /**
     * Builds text only: keys a and b with values 1 and 2 give "DELETE FROM <collection> WHERE a=1
     * AND b=2", and with no keys the WHERE part is left out.
     */
    private static String makeQuery(
        MGCollection collection,
        DBSAttributeBase[] keyAttributes,
        Object[] rowValues)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(collection.getFullyQualifiedName(DBPEvaluationContext.DML));
        if (keyAttributes.length > 0) {
            sql.append(" WHERE ");
            for (int i = 0; i < keyAttributes.length; i++) {
                if (i > 0) sql.append(" AND ");
                sql.append(collection.getAttributeName(keyAttributes[i])).append("=").append(collection.getAttributeValue(keyAttributes[i], rowValues[i]));
            }
        }
        return sql.toString();
    }
}
