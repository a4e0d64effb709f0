/*
 * Inserts queued rows as new MongoDB documents in a single insertMany call. Callers queue rows
 * with addRowValues. addToBatch does nothing because the queue itself is the batch.
 * executeStatement, reached directly or through executeStatementBatch, converts every queued row
 * into a Document, sends them together, and clears the queue even on failure. A row is either one
 * whole document value or separate attribute values, each mapped to a top-level field. The row
 * passed to the constructor only feeds the INSERT text from makeQuery and is not queued.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.exec.MGBaseStatement;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeBindingMeta;
import org.jkiss.dbeaver.model.data.DBDAttributeBindingType;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public class MGInsertStatement extends MGBaseStatement {
  /**
   * Column order of each queued row: row[i] holds the value for valueAttributes[i].
   */
  private final DBSAttributeBase[] valueAttributes;
  /**
   * Filled by addRowValues and emptied in executeStatement's finally block.
   */
  private final List<Object[]> rowValues = new ArrayList<>();

  /**
   * Allocated in executeStatement with one slot per queued row and handed back by
   * executeStatementBatch.
   */
  private long[] batchResult;

  public MGInsertStatement(@NotNull MGSession session,
      @NotNull MGCollection mongoCollection, @NotNull DBSAttributeBase[] updateAttributes,
      Object[] rowValues) {
    super(session, makeQuery(mongoCollection, updateAttributes, rowValues));
    this.collection = mongoCollection;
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
    // The whole queue goes out in one insertMany, so there is no per-row loop here.
    executeStatement();
    return batchResult;
  }

  @Override
  public boolean executeStatement() throws DBCException {
    beforeExecute();
    try {
      ClientSession clientSession = getSession().getClientSession();
      MongoCollection<Document> mongoCollection = collection.getMongoCollection(getSession());
      // Sized while rowValues still holds the queue, since the finally block clears it.
      batchResult = new long[rowValues.size()];

      List<Document> newDocs = new ArrayList<>();
      for (Object[] row : rowValues) {
        Document o;
        // A single DOCUMENT-kind attribute means row[0] is a DBDDocument holding the full
        // document, so its root node is unwrapped instead of building fields one by one.
        if (valueAttributes.length == 1 && valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT) {
          o = (Document) MGUtils.unwrapMongoValue(getSession().getDataSource(), valueAttributes[0], ((DBDDocument) row[0]).getRootNode());
          convertObjectIdAttributes(o);
        } else {
          o = new Document();
          for (int i = 0; i < valueAttributes.length; i++) {
            // Dots become underscores, so an attribute named "a.b" is stored as the top-level
            // field "a_b".
            String attrName = MongoSQLUtils.unquote(collection.getAttributeName(valueAttributes[i]));
            attrName = attrName.replace(".", "_");

            Object attrValue;
            // A ROWID attribute given as a string becomes an ObjectId; a string that is not valid
            // ObjectId hex makes the constructor throw, and the error is reported through
            // handleExecuteError.
            if (row[i] instanceof String rowId && valueAttributes[i].getDataKind().equals(DBPDataKind.ROWID)) {
              attrValue = new ObjectId(rowId);
            } else {
              attrValue = MGUtils.unwrapMongoValue(getSession().getDataSource(), valueAttributes[i], row[i]);
            }
            o.put(attrName, attrValue);
          }
        }
        // normalizeMongoValue's result is cast back to Document, and it is that normalized copy
        // that is inserted.
        newDocs.add((Document) MongoSQLUtils.normalizeMongoValue(getSession().getDataSource(), o));
      }
      // The row count is the number of ids the driver reports as inserted for the batch.
      updateRowCount = (clientSession == null ? mongoCollection.insertMany(newDocs) : mongoCollection.insertMany(clientSession, newDocs)).getInsertedIds().size();

      return false;
    } catch (Throwable e) {
      throw handleExecuteError(e);
    } finally {
      afterExecute();
      // Cleared even after a failure, so rows from a failed batch are not sent again by the next
      // execute.
      rowValues.clear();
    }
  }

  /**
   * For whole-document inserts, turns string values of top-level fields whose nested binding is
   * ROWID-kind into ObjectIds. This applies only when valueAttributes[0] is a
   * DBDAttributeBindingMeta with nested bindings. Each field is compared by name with every nested
   * DBDAttributeBindingType. A string that does not parse keeps its original value, so {_id:
   * "abc"} stays "abc".
   */
  private void convertObjectIdAttributes(Document o) {
    if (valueAttributes[0] instanceof DBDAttributeBindingMeta meta) {
      if (meta.getNestedBindings() == null) {
        return;
      }

      for (Map.Entry<String, Object> entry : o.entrySet()) {
        for (DBDAttributeBinding nestedBinding : meta.getNestedBindings()) {
          if (nestedBinding instanceof DBDAttributeBindingType attributeBindingType) {
            if (entry.getKey().equals(attributeBindingType.getName())) {
              if (attributeBindingType.getDataKind().equals(DBPDataKind.ROWID)) {
                if (entry.getValue() instanceof String stringId) {
                  Object docId;
                  try {
                    docId = new ObjectId(stringId);
                  } catch (Exception e) {
                    docId = stringId;
                  }
                  // Setting through the entry writes straight into the Document, so no second pass
                  // is needed.
                  entry.setValue(docId);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Text only, built from the constructor's row. For attributes a and b it reads "INSERT INTO
   * <collection> (a,b) VALUES (<va>,<vb>)", with the double space kept as written.
   */
  private static String makeQuery(MGCollection collection, DBSAttributeBase[] updateAttributes,
      Object[] rowValues) {
    StringBuilder sql = new StringBuilder();
    sql.append("INSERT INTO  ").append(
        collection.getFullyQualifiedName(DBPEvaluationContext.DML));
    sql.append(" (");
    for (int i = 0; i < updateAttributes.length; i++) {
      if (i > 0) {
        sql.append(",");
      }
      sql.append(collection.getAttributeName(updateAttributes[i]));
    }
    sql.append(") VALUES (");
    for (int i = 0; i < updateAttributes.length; i++) {
      if (i > 0) {
        sql.append(",");
      }
      sql.append(collection.getAttributeValue(updateAttributes[i], rowValues[i]));
    }
    sql.append(")");
    return sql.toString();
  }
}
