/*
 * Applies queued row edits to existing MongoDB documents, with one driver call per row. Callers
 * queue rows with addRowValues. executeStatement walks the queue: it either replaces a whole
 * document found by its _id, or sends a $set update built from the changed values with a key
 * filter taken from the end of the row. The queue is cleared in the finally block. A row that
 * modifies no document stops execution with an error, and later rows are not sent. The row passed
 * to the constructor only feeds the UPDATE text from makeQuery.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.exec.MGBaseStatement;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.model.document.data.DBDocumentElement;
import com.mongodb.BasicDBObject;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.utils.CommonUtils;

public class MGUpdateStatement extends MGBaseStatement {

  /**
   * Row layout: values for valueAttributes come first, then one value per key, so with two value
   * attributes and one key the key sits at row[2].
   */
  private final DBSAttributeBase[] keyAttributes;
  private final DBSAttributeBase[] valueAttributes;
  private final List<Object[]> rowValues = new ArrayList<>();

  public MGUpdateStatement(@NotNull MGSession session,
      @NotNull MGCollection mongoCollection, @NotNull DBSAttributeBase[] updateAttributes,
      DBSAttributeBase[] keyAttributes, Object[] rowValues) {
    super(session, makeQuery(mongoCollection, updateAttributes, keyAttributes, rowValues));
    this.collection = mongoCollection;
    this.keyAttributes = keyAttributes;
    this.valueAttributes = updateAttributes;
  }

  public void addRowValues(Object[] rowValues) {
    this.rowValues.add(rowValues);
  }

  @Override
  public void addToBatch() throws DBCException {
    // Nothing to do
  }

  @Override
  public long[] executeStatementBatch() throws DBCException {
    // Sized while the queue is still full, because executeStatement clears rowValues before
    // returning.
    long[] result = new long[this.rowValues.size()];
    executeStatement();
    return result;
  }

  @Override
  public boolean executeStatement() throws DBCException {
    beforeExecute();
    try {
      ClientSession clientSession = getSession().getClientSession();
      MongoCollection<Document> mongoCollection = collection.getMongoCollection(getSession());
      boolean docUpdate;

      // A single DOCUMENT-kind attribute means row[0] is the whole edited document, which replaces
      // the stored one as a unit.
      docUpdate = valueAttributes.length == 1 && valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT;
      for (Object[] row : rowValues) {
        if (docUpdate) {
          Document o = ((MGDocument) row[0]).makeNativeValue();

          // Normalizes o in place; the return value is not used.
          MongoSQLUtils.normalizeMongoValue(getSession().getDataSource(), o);
          Object docId = o.get("_id");
          // A string _id that is valid ObjectId hex is switched to an ObjectId in both the filter
          // and the replacement, so both use the same type; if conversion throws, the string is
          // kept.
          if (docId instanceof String && ObjectId.isValid((String) docId)) {
            try {
              docId = new ObjectId((String) docId);
              o.put("_id", docId);
            } catch (Exception e) {
            }
          }
          Document filter = new Document("_id", docId);
          // The modified count, not the matched count, is checked, so a replacement that leaves
          // the document unchanged also counts as 0.
          updateRowCount = (clientSession == null ? mongoCollection.replaceOne(filter, o,
              new ReplaceOptions()) : mongoCollection.replaceOne(clientSession, filter, o,
              new ReplaceOptions())).getModifiedCount();
          if (updateRowCount == 0) {
            throw new DBCException("Document wasn't updated");
          }
        } else {
          Document q = new Document();
          // Every key writes the same "_id" entry in q, so with several keys the last one
          // processed decides the filter.
          for (int i = 0; i < keyAttributes.length; i++) {
            // Key values follow the updated values in the row
            Object keyValue = row[valueAttributes.length + i];
            if (keyValue instanceof MGDocument) {
              q.put("_id", ((MGDocument) keyValue).getDocumentId());
            } else {
              if (keyValue == null) {
                throw new DBCException("Null document ID specified");
              }
              // Unwraps to the raw value before the ObjectId checks below.
              if (keyValue instanceof DBDocumentElement wrapper) {
                keyValue = wrapper.objectValue();
              }
              // Any value that is not already an ObjectId but whose string form is valid ObjectId
              // hex is matched as an ObjectId, so a 24-hex-digit string id is looked up as an
              // ObjectId.
              if (!(keyValue instanceof ObjectId) && ObjectId.isValid(CommonUtils.toString(
                  keyValue))) {
                keyValue = new ObjectId(keyValue.toString());
              }
              q.put("_id", keyValue);
            }
          }
          // All changed values share one $set map, created on the first pass and reused after
          // that; with no value attributes, o stays empty.
          Document o = new Document();
          for (int i = 0; i < valueAttributes.length; i++) {
            BasicDBObject setMap = (BasicDBObject) o.get("$set");
            if (setMap == null) {
              setMap = new BasicDBObject();
              o.put("$set", setMap);
            }
            Object value = row[i];
            // ROWID strings become ObjectIds; invalid hex throws, and the error is reported
            // through handleExecuteError.
            if (row[i] instanceof String
                && valueAttributes[i].getDataKind().equals(DBPDataKind.ROWID)) {
              value = new ObjectId(String.valueOf(value));
            } else {
              value = MGUtils.unwrapMongoValue(getSession().getDataSource(), valueAttributes[i],
                  value);
            }
            setMap.put(collection.getAttributeName(valueAttributes[i]), value);
          }
          MongoSQLUtils.normalizeMongoValue(getSession().getDataSource(), o);
          updateRowCount = (clientSession == null ? mongoCollection.updateOne(q, o,
              new UpdateOptions()) : mongoCollection.updateOne(clientSession, q, o,
              new UpdateOptions())).getModifiedCount();
          // Same modified-count rule as the whole-document path: setting values equal to the
          // stored ones yields 0 and raises this error.
          if (updateRowCount == 0) {
            throw new DBCException("Document wasn't updated");
          }
        }

      }
      return false;
    } catch (Throwable e) {
      throw handleExecuteError(e);
    } finally {
      afterExecute();
      // Cleared even after a failure, so the next batch starts empty.
      rowValues.clear();
    }
  }

  /**
   * Text only, built from the constructor's row using the same layout as execution, with key
   * values read at updateAttributes.length + i. For value a and key _id it reads "UPDATE
   * <collection>\nSET a=<va>\nWHERE _id=<vk>".
   */
  private static String makeQuery(MGCollection collection, DBSAttributeBase[] updateAttributes,
      DBSAttributeBase[] keyAttributes, Object[] rowValues) {
    StringBuilder sql = new StringBuilder();
    sql.append("UPDATE ").append(
        collection.getFullyQualifiedName(DBPEvaluationContext.DML)).append("\nSET ");
    for (int i = 0; i < updateAttributes.length; i++) {
      if (i > 0) {
        sql.append(",");
      }
      sql.append(collection.getAttributeName(updateAttributes[i]))
          .append("=")
          .append(collection.getAttributeValue(updateAttributes[i], rowValues[i]));
    }
    if (keyAttributes.length > 0) {
      sql.append("\nWHERE ");
      for (int i = 0; i < keyAttributes.length; i++) {
        if (i > 0) {
          sql.append(" AND ");
        }
        sql.append(collection.getAttributeName(keyAttributes[i])).append("=").append(
            collection.getAttributeValue(keyAttributes[i],
                rowValues[updateAttributes.length + i]));
      }
    }
    return sql.toString();
  }
}
