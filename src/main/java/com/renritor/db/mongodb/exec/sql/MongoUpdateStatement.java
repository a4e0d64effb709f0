/*
 * Updates existing MongoDB documents from queued rows. It either saves a whole edited document or
 * applies $set to named fields of a document picked by id. Each queued row holds the value columns
 * first and the key columns after them, and both makeQuery and the field-update path index into
 * that layout. The constructor only builds SQL-like UPDATE text from its rowValues argument; the
 * rows to apply come from addRowValues. executeStatement handles rows one by one, throws on the
 * first row that changes nothing, and empties the queue in finally either way.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.MongoUtils;
import com.renritor.db.mongodb.data.MongoDocument;
import com.renritor.db.mongodb.exec.MongoBaseStatement;
import com.renritor.db.mongodb.exec.MongoSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.utils.CommonUtils;

/**
 * UPDATE statement.
 */
@SuppressWarnings("StringBufferReplaceableByString")
public class MongoUpdateStatement extends MongoBaseStatement {

    private DBSAttributeBase[] keyAttributes;
    private DBSAttributeBase[] valueAttributes;
    /**
     * Pending rows: with value columns name and age and key column id, a row [name, age, id] puts
     * the key at index 2.
     */
    private final List<Object[]> rowValues = new ArrayList<>();

    public MongoUpdateStatement(
        MongoSession session,
        MGCollection mongoCollection,
        DBSAttributeBase[] updateAttributes,
        DBSAttributeBase[] keyAttributes,
        Object[] rowValues
    ) {
        super(session, makeQuery(mongoCollection, updateAttributes, keyAttributes, rowValues));

        this.collection = mongoCollection;
        this.keyAttributes = keyAttributes;
        this.valueAttributes = updateAttributes;
    }

    public void addRowValues(Object[] rowValues) {
        this.rowValues.add(rowValues);
    }

    /**
     * Rows are queued by addRowValues, so there is nothing to add here.
     */
    @Override
    public void addToBatch() throws DBCException {
        // do nothing
    }

    @Override
    public int[] executeStatementBatch() throws DBCException {
        // Sized before executeStatement clears the queue; its entries are never written and stay
        // zero.
        int[] result = new int[rowValues.size()];
        // Do single execute
        executeStatement();
        return result;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        beforeExecute();
        try {
            // Whole-document mode applies when the only value column is of DOCUMENT kind; row[0]
            // then holds the edited MongoDocument.
            boolean docUpdate = valueAttributes.length == 1 && valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT;
            for (Object[] row : rowValues) {
                if (docUpdate) {
                    DBObject o = (DBObject) ((MongoDocument)row[0]).getRawValue();
                    MongoSQLUtils.normalizeMongoValue(getSession().getDataSource(), o);
                    Object docId = o.get("_id");
                    // A string id that parses as an ObjectId is stored as one, so save matches a
                    // document whose _id is an ObjectId.
                    if (docId instanceof String && ObjectId.isValid((String) docId)) {
                        // Replace string ID with ObjectId
                        try {
                        docId = new ObjectId((String)docId);
                        o.put("_id", docId);
                        } catch (Exception e) {
                            // Keep the original string ID
                        }

                    }
                    // save replaces the document with the same _id, or inserts it if none exists,
                    // and waits for majority acknowledgement.
                    writeResult = collection.getCollection(getSession()).save(o, WriteConcern.MAJORITY);
                    if (writeResult.getN() == 0) {
                        throw new DBCException("Document wasn't updated: " + writeResult.toString());
                    }
                    // A save that inserted instead of updating is reported as an error, but by
                    // then the new document has already been written.
                    if (!writeResult.isUpdateOfExisting()) {
                        throw new DBCException("Document wasn't updated but new document was created instead (" + o.get("_id") + ") - unsupported ObjectId format");
                    }
                } else {
                    DBObject q = new BasicDBObject();
                    for (int i = 0; i < keyAttributes.length; i++) {
                        // Key values sit after the value columns. Every key is put under "_id", so
                        // with several keys the last one processed forms the filter.
                        Object keyValue = row[valueAttributes.length + i];
                        if (keyValue instanceof MongoDocument) {
                            q.put("_id", ((MongoDocument)keyValue).getDocumentId());
                        } else {
                            if (keyValue == null) {
                                throw new DBCException("Null document ID specified");
                            }
                            // Any non-ObjectId value whose string form is a valid ObjectId, such
                            // as a 24-hex-digit string, is converted; other values are matched as
                            // they are.
                            if (!(keyValue instanceof ObjectId) &&
                                ObjectId.isValid(CommonUtils.toString(keyValue))) {
                                // Replace string ID with ObjectId
                                keyValue = new ObjectId(keyValue.toString());
                            }
                            q.put("_id", keyValue);
                        }
                    }
                    DBObject o = new BasicDBObject();
                    for (int i = 0; i < valueAttributes.length; i++) {
                        // The $set map is created on the first value column, so with no value
                        // columns the update document stays empty.
                        BasicDBObject setMap = (BasicDBObject) o.get("$set");
                        if (setMap == null) {
                            setMap = new BasicDBObject();
                            o.put("$set", setMap);
                        }
                        setMap.put(collection.getAttributeName(valueAttributes[i]), MongoUtils.unwrapMongoValue(getSession().getDataSource(), valueAttributes[i], row[i]));
                    }
                    MongoSQLUtils.normalizeMongoValue(getSession().getDataSource(), o);

                    // With no upsert and no multi-update, at most one document changes, and a
                    // missing match leaves getN at zero.
                    writeResult = collection.getCollection(getSession()).update(q, o, false, false);
                    if (writeResult.getN() == 0) {
                        throw new DBCException("Document wasn't updated: " + writeResult.toString());
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            afterExecute();
            rowValues.clear();
        }
    }

    /**
     * Builds text only: value columns follow SET joined by commas, and key columns follow WHERE
     * joined by AND, each clause on a new line. Key values are read from rowValues at
     * updateAttributes.length + i.
     */
    private static String makeQuery(
        MGCollection collection,
        DBSAttributeBase[] updateAttributes,
        DBSAttributeBase[] keyAttributes,
        Object[] rowValues) {

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(collection.getFullyQualifiedName(DBPEvaluationContext.DML)).append("\nSET ");
        for (int i = 0; i < updateAttributes.length; i++) {
            if (i > 0) sql.append(",");
            sql.append(collection.getAttributeName(updateAttributes[i])).append("=").append(collection.getAttributeValue(updateAttributes[i], rowValues[i]));
        }
        if (keyAttributes.length > 0) {
            sql.append("\nWHERE ");
            for (int i = 0; i < keyAttributes.length; i++) {
                if (i > 0) sql.append(" AND ");
                sql.append(collection.getAttributeName(keyAttributes[i])).append("=").append(collection.getAttributeValue(keyAttributes[i], rowValues[updateAttributes.length + i]));
            }
        }

        return sql.toString();
    }

}
