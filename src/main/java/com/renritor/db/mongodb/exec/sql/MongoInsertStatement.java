/*
 * Inserts the queued rows as new MongoDB documents in one insert call. The constructor only builds
 * a SQL-like INSERT text from its rowValues argument. Rows to write must be queued with
 * addRowValues. executeStatement converts all queued rows and inserts them, then empties the queue
 * whether it succeeded or failed. Batch calls fold into that single execution, and
 * executeStatementBatch returns an array with one zero-initialized slot per queued row.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.MongoUtils;
import com.renritor.db.mongodb.exec.MongoBaseStatement;
import com.renritor.db.mongodb.exec.MongoSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * INSERT statement.
 */
@SuppressWarnings("StringBufferReplaceableByString")
public class MongoInsertStatement extends MongoBaseStatement {

    private DBSAttributeBase[] valueAttributes;
    /**
     * Pending rows, each indexed like valueAttributes; cleared after every execution.
     */
    private final List<Object[]> rowValues = new ArrayList<>();
    /**
     * Allocated on each execution with one entry per row; nothing writes into its entries, so they
     * stay zero.
     */
    private int[] batchResult;

    public MongoInsertStatement(
        MongoSession session,
        MGCollection mongoCollection,
        DBSAttributeBase[] updateAttributes,
        Object[] rowValues
    ) {
        super(session, makeQuery(mongoCollection, updateAttributes, rowValues));
        this.collection = mongoCollection;
        this.valueAttributes = updateAttributes;
    }

    public void addRowValues(Object[] rowValues) {
        this.rowValues.add(rowValues);
    }

    /**
     * Rows are already collected by addRowValues, so there is nothing to add here.
     */
    @Override
    public void addToBatch() throws DBCException {
        // do nothing
    }

    @Override
    public int[] executeStatementBatch() throws DBCException {
        // Do single execute
        executeStatement();
        return batchResult;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        beforeExecute();
        try {
            // Sized before the queue is cleared in finally, so the batch result length matches the
            // rows just processed.
            batchResult = new int[rowValues.size()];
            List<DBObject> newDocs = new ArrayList<>();
            for (Object[] row : rowValues) {
                DBObject o;
                // Unless the row is exactly one DOCUMENT-kind column, the document is built field
                // by field from the columns.
                if (valueAttributes.length != 1 || valueAttributes[0].getDataKind() != DBPDataKind.DOCUMENT) {
                    o = new BasicDBObject();
                    for (int i = 0; i < valueAttributes.length; i++) {
                        String attrName = MongoSQLUtils.unquote(collection.getAttributeName(valueAttributes[i]));
                        // Dots are replaced, so a name like "a.b" is stored as the top-level field
                        // "a_b" rather than read as a nested path.
                        attrName = attrName.replace(".", "_");
                        Object attrValue = MongoUtils.unwrapMongoValue(getSession().getDataSource(), valueAttributes[i], row[i]);
                        o.put(attrName, attrValue);
                    }
                } else {
                    // In the single-document case, row[0] is a DBDDocument whose root node is
                    // unwrapped straight into the DBObject to insert.
                    o = (DBObject) MongoUtils.unwrapMongoValue(getSession().getDataSource(), valueAttributes[0], ((DBDDocument)row[0]).getRootNode());
                }

                newDocs.add(MongoSQLUtils.normalizeMongoValue(getSession().getDataSource(), o));
            }

            // One insert call covers all rows; an empty queue passes an empty list.
            writeResult = collection.getCollection(getSession()).insert(newDocs);
            return false;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            afterExecute();
            // Clearing in finally drops the queued rows even when the insert fails.
            rowValues.clear();
        }
    }

    /**
     * Builds text only: columns a and b with values 1 and 2 give "INSERT INTO  <collection> (a,b)
     * VALUES (1,2)".
     */
    private static String makeQuery(
        MGCollection collection,
        DBSAttributeBase[] updateAttributes,
        Object[] rowValues) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO  ").append(collection.getFullyQualifiedName(DBPEvaluationContext.DML)).append(" (");
        for (int i = 0; i < updateAttributes.length; i++) {
            if (i > 0) sql.append(",");
            sql.append(collection.getAttributeName(updateAttributes[i]));
        }
        sql.append(") VALUES (");
        for (int i = 0; i < updateAttributes.length; i++) {
            if (i > 0) sql.append(",");
            sql.append(collection.getAttributeValue(updateAttributes[i], rowValues[i]));
        }
        sql.append(")");

        return sql.toString();
    }
}
