/*
 * Runs a find on a MongoDB collection, optionally filtered and sorted by a DBDDataFilter, and
 * exposes the cursor as the statement result. The constructor builds SQL-like text from the same
 * filter. executeStatement converts the filter into a Mongo query and applies its order
 * constraints to the cursor.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.exec.MGCursor;
import com.renritor.db.mongodb.exec.MongoBaseStatement;
import com.renritor.db.mongodb.exec.MongoSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCException;

public class MongoSelectStatement extends MongoBaseStatement {
  @Nullable
  private final DBDDataFilter dataFilter;

  public MongoSelectStatement(
    @NotNull MongoSession mongoSession,
    @NotNull MGCollection collection,
    @Nullable DBDDataFilter dataFilter) {
    super(mongoSession, MongoSQLUtils.makeSQLQuery(collection, dataFilter));
    this.collection = collection;
    this.dataFilter = dataFilter;
  }

  @Override
  public boolean executeStatement() throws DBCException {
    beforeExecute();
    try {
      DBObject query = MongoSQLUtils.makeQueryFromFilter(getSession().getDataSource(), dataFilter);
      // A null query, meaning no usable filter, reads the whole collection.
      result = new MGCursor(query == null ?
        collection.getCollection(getSession()).find() :
        collection.getCollection(getSession()).find(query));

      if (dataFilter != null && dataFilter.hasOrdering()) {
        // Apply sort
        DBObject order = new BasicDBObject();
        for (DBDAttributeConstraint constr : dataFilter.getOrderConstraints()) {
          String name = MongoSQLUtils.unquote(constr.getFullAttributeName());
          order.put(name, constr.isOrderDescending() ? -1 : 1);
        }
        result.sort(order);

        // Both paths return true, because a cursor result has been set whenever execution
        // succeeds.
        return true;
      }
    } catch (Throwable e) {
      throw handleExecuteError(e);
    } finally {
      afterExecute();
    }
    return true;
  }

}
