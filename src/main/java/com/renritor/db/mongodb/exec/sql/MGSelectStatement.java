/*
 * Runs a MongoDB find built from a data filter and exposes the matching documents through an
 * MGCursor. The constructor renders the same filter as SQL-like text with
 * MongoSQLUtils.makeSQLQuery. executeStatement converts it to a BSON query with
 * makeQueryFromFilter and applies the filter's ordering to the cursor.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.exec.MGBaseStatement;
import com.renritor.db.mongodb.exec.MGCursor;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCException;

public class MGSelectStatement extends MGBaseStatement
{
    /**
     * May be null, in which case every document is returned with no sort.
     */
    private final DBDDataFilter dataFilter;

    public MGSelectStatement(@NotNull MGSession mongoSession, @NotNull MGCollection collection, DBDDataFilter dataFilter) throws DBException {
        super(mongoSession, MongoSQLUtils.makeSQLQuery(collection, dataFilter));
        this.collection = collection;
        this.dataFilter = dataFilter;
    }


    @Override
    public boolean executeStatement() throws DBCException
    {
        beforeExecute();
        try {
            ClientSession clientSession = getSession().getClientSession();
            MongoCollection<Document> mongoCollection = collection.getMongoCollection(getSession());
            Document query = MongoSQLUtils.makeQueryFromFilter(getSession().getDataSource(), dataFilter);
            // A null query becomes an empty document, which matches every document in the
            // collection.
            if (query == null) {
                query = new Document();
            }
            // Stored in the inherited result field, where callers read it after a true return.
            result = new MGCursor(clientSession == null ? mongoCollection.find(query) : mongoCollection.find(clientSession, query));

            // Each order constraint becomes one sort key, -1 for descending and 1 for ascending,
            // kept in constraint order so earlier keys take priority; for example, name descending
            // then age ascending gives {name: -1, age: 1}.
            if (dataFilter != null && dataFilter.hasOrdering()) {
                Document order = new Document();
                for (DBDAttributeConstraint constr : dataFilter.getOrderConstraints()) {
                    String name = MongoSQLUtils.unquote(constr.getFullAttributeName());
                    order.put(name, constr.isOrderDescending() ? -1 : 1);
                }
                result.sort(order);
            }

            // True tells the caller a cursor is ready in result.
            return true;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            afterExecute();
        }
    }
}
