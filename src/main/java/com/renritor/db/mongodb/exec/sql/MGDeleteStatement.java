/*
 * Deletes one MongoDB document picked by key values from a row. The constructor hands the base
 * statement SQL-like DELETE text built by makeQuery, and executeStatement later builds the real
 * BSON filter from the same keyAttributes and rowValues. Calling setRowValues between those two
 * steps changes the executed filter but not that text. Execution runs between beforeExecute and
 * afterExecute, and any failure goes through handleExecuteError.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.exec.MGBaseStatement;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public class MGDeleteStatement extends MGBaseStatement
{
    /**
     * Parallel to rowValues: rowValues[i] holds the value of keyAttributes[i].
     */
    private DBSAttributeBase[] keyAttributes;
    private Object[] rowValues;

    public MGDeleteStatement(@NotNull MGSession session, @NotNull MGCollection mongoCollection, @NotNull DBSAttributeBase[] keyAttributes, Object[] rowValues) {
        super(session, makeQuery(mongoCollection, keyAttributes, rowValues));
        this.collection = mongoCollection;
        this.keyAttributes = keyAttributes;
        this.rowValues = rowValues;
    }

    /**
     * Takes effect at the next executeStatement; the text given to the base class at construction
     * is not rebuilt.
     */
    public void setRowValues(Object[] rowValues) {
        this.rowValues = rowValues;
    }

    @Override
    public boolean executeStatement() throws DBCException
    {
        // With no keys the filter would be an empty document, which matches every document, so
        // deleteOne would remove whichever document comes first; refuse before touching the
        // session.
        if (keyAttributes.length == 0) {
            throw new DBCException("Empty key specified for delete");
        }
        beforeExecute();
        try {
            // A null client session selects the plain driver overloads; otherwise the
            // session-bound overloads are used so the delete runs inside that session.
            ClientSession clientSession = getSession().getClientSession();
            MongoCollection<Document> mongoCollection = collection.getMongoCollection(getSession());
            Document query = new Document();
            // Only the first key that is an MGDocument or is named "_id" issues a delete, and the
            // loop stops right after it; other keys add nothing to the filter.
            for (int i = 0; i < keyAttributes.length; i++) {
                Object keyValue = rowValues[i];
                // A whole document value carries its own id, so that id alone identifies the
                // target.
                if (keyValue instanceof MGDocument) {
                    query.put("_id", ((MGDocument) keyValue).getDocumentId());
                    updateRowCount = (clientSession == null ? mongoCollection.deleteOne(query) : mongoCollection.deleteOne(clientSession, query)).getDeletedCount();
                    break;
                } else if (keyAttributes[i].getName().equals("_id")) {
                    // A string id may be stored either as an ObjectId or as a plain string, so a
                    // 24-hex-digit string is first tried as an ObjectId and, if nothing was
                    // deleted, retried as the original string.
                    if (keyValue instanceof String oldValue) {
                        if (ObjectId.isValid(oldValue)) {
                            keyValue = new ObjectId(oldValue);
                        }
                        query.put("_id", keyValue);
                        updateRowCount = (clientSession == null ? mongoCollection.deleteOne(query) : mongoCollection.deleteOne(clientSession, query)).getDeletedCount();
                        if (updateRowCount != 0) {
                            break;
                        }
                        // Fallback to the literal string; the shared deleteOne below runs with it.
                        query.put("_id", oldValue);
                    } else {
                        // Non-string ids such as numbers or existing ObjectIds are matched exactly
                        // as given.
                        query.put("_id", keyValue);
                    }
                    updateRowCount = (clientSession == null ? mongoCollection.deleteOne(query) : mongoCollection.deleteOne(clientSession, query)).getDeletedCount();
                    break;
                }
            }

            // Zero here means no document matched, or no key triggered a delete; both are reported
            // as errors rather than a silent no-op.
            if (updateRowCount == 0) {
                throw new DBCException("Document wasn't deleted");
            }

            // False signals that no result set is produced, unlike the select statement, which
            // returns true after opening a cursor.
            return false;
        } catch (Throwable e) {
            // Catches Throwable so runtime driver exceptions are converted as well, not only
            // checked ones.
            throw handleExecuteError(e);
        } finally {
            afterExecute();
        }
    }

    /**
     * Produces text only, with values rendered by collection.getAttributeValue; for keys _id and
     * name it gives "DELETE FROM <collection> WHERE _id=<v1> AND name=<v2>", and with no keys the
     * WHERE clause is left out.
     */
    private static String makeQuery(MGCollection collection, DBSAttributeBase[] keyAttributes, Object[] rowValues)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(collection.getFullyQualifiedName(DBPEvaluationContext.DML));
        if (keyAttributes.length > 0) {
            sql.append(" WHERE ");
            for (int i = 0; i < keyAttributes.length; i++) {
                if (i > 0) {
                    sql.append(" AND ");
                }
                sql.append(collection.getAttributeName(keyAttributes[i]))
                    .append("=")
                    .append(collection.getAttributeValue(keyAttributes[i], rowValues[i]));
            }
        }
        return sql.toString();
    }
}
