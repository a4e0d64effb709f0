/*
 * Runs one query against a MongoDB session and holds what it returned, in exactly one of three
 * forms: a materialised list of documents, a wrapped find cursor, or any other driver iterable, or
 * else an update row count. Subclasses call beforeExecute, run their command, pass the outcome to
 * one of the setExecutionResult overloads, route failures through handleExecuteError and finish
 * with afterExecute in a finally block. openResultSet then builds an MGResultSet from whichever
 * form is set. When the session has logging enabled, statement open, execute begin and execute end
 * are reported to the default query-manager handler.
 */
package com.renritor.db.mongodb.exec;

import com.renritor.db.mongodb.exec.js.MongoJSUtils;
import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.model.document.exec.DocumentReadStatement;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public abstract class MGBaseStatement extends DocumentReadStatement<MGSession> {

    private final String query;

    protected MGCollection collection;
    /**
     * Set only for find results, either wrapped here from a FindIterable or taken as an existing
     * MGCursor.
     */
    protected MGCursor result;
    /**
     * Holds any other driver iterable; its cursor is opened only when a result set is requested.
     */
    protected MongoIterable iterableResult;
    protected List<Document> resultList;
    /**
     * -1 means no update count; only the UpdateResult, DeleteResult and InsertOneResult overloads
     * set it.
     */
    protected long updateRowCount = -1;
    /**
     * Recorded by handleExecuteError and passed to the query manager in afterExecute;
     * beforeExecute clears it so only the current run's failure is reported.
     */
    private Throwable executeError;
    /**
     * Stored by setLimit and exposed through the getters; nothing in this class applies them to
     * the query.
     */
    protected long offset, limit;
    private int fetchSize;

    protected MGBaseStatement(MGSession session, String query) {
        super(session);
        this.query = query;
        if (session.isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementOpen(this);
        }
    }

    ///////////////////////////////////////////////////
    // Query

    public String getQueryString() {
        return query;
    }

    ///////////////////////////////////////////////////
    // Results

    @Override
    public MGResultSet openResultSet() throws DBCException {
        // Precedence is list, then cursor, then iterable; with none set this returns null, so
        // callers should check hasResultSet first.
        if (resultList != null) {
            return new MGResultSet(this, resultList);
        } else if (result != null) {
            return new MGResultSet(this, result);
        } else if (iterableResult != null) {
            // Each call opens a fresh driver cursor on the stored iterable.
            return new MGResultSet(this, iterableResult.cursor());
        } else {
            return null;
        }
    }

    @Override
    public boolean hasResultSet() {
        return resultList != null || result != null || iterableResult != null;
    }

    @Override
    public long getUpdateRowCount() {
        return updateRowCount;
    }

    @Override
    public boolean nextResults() throws DBCException {
        // Discards every result form and the count, so hasResultSet is false afterwards; there is
        // never a second result.
        updateRowCount = -1;
        result = null;
        iterableResult = null;
        resultList = null;
        return false;
    }

    @Override
    public void setLimit(long offset, long limit) throws DBCException {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public Throwable[] getStatementWarnings() throws DBCException {
        return null;
    }

    @Override
    public void setStatementTimeout(int timeout) throws DBCException {

    }

    @Override
    public int getResultsFetchSize() {
        return fetchSize;
    }

    @Override
    public void setResultsFetchSize(int fetchSize) throws DBCException {
        this.fetchSize = fetchSize;
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        // Cancels by interrupting the thread running the block; with no thread given there is no
        // other way to cancel, so an exception is thrown.
        if (blockThread != null) {
            blockThread.interrupt();
        } else {
            throw new DBException("Mongo query cancel not implemented");
        }
    }

    public long getOffset() {
        return offset;
    }

    public long getLimit() {
        return limit;
    }

    /**
     * Returns rather than throws, so callers write "throw handleExecuteError(e)"; a DBCException
     * passes through unchanged, anything else is wrapped with the session's execution context.
     */
    protected DBCException handleExecuteError(Throwable ex) {
        executeError = ex;
        if (ex instanceof DBCException) {
            return (DBCException) ex;
        } else {
            return new DBCException(ex, getSession().getExecutionContext());
        }
    }

    /**
     * Must pair with afterExecute, which ends the progress block started here.
     */
    protected void beforeExecute() {
        executeError = null;
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }
        startBlock();
    }

    protected void afterExecute() {
        // The block is ended before logging, so the logged update count and error describe the
        // finished run.
        endBlock();
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, getUpdateRowCount(), executeError);
        }
    }

    protected void startBlock() {
        getSession().getProgressMonitor().startBlock(this, null);
    }

    protected void endBlock() {
        getSession().getProgressMonitor().endBlock();
    }

    /**
     * Unpacks the "retval" field of a command reply. For example, a missing retval turns the whole
     * reply into one row; a list of two maps gives two rows; the list [1, "a"] gives one row
     * {retval: [1, "a"]}; the scalar 5 gives one row {retval: 5}.
     */
    protected void setExecutionResult(Document commandResult) {
        Object retval = commandResult.get("retval");
        if (retval instanceof FindIterable) {
            result = new MGCursor((FindIterable<Document>) retval);
        } else if (retval instanceof MGCursor) {
            result = (MGCursor) retval;
        } else if (retval instanceof MongoIterable) {
            iterableResult = (MongoIterable) retval;
        } else {
            // Capacity 1 because every branch except the expanded collection adds exactly one row.
            resultList = new ArrayList<>(1);
            if (retval == null) {
                resultList.add(commandResult);
            }else if (retval instanceof Collection) {
                // A collection is expanded into rows only when every element is a document or
                // map. An empty collection passes this check and yields no rows.
                boolean objects = true;
                for (Object obj : (Collection<?>) retval) {
                    if (!(obj instanceof Map)) {
                        objects = false;
                        break;
                    }
                }
                if (objects) {
                    // Real objects list
                    for (Object obj : (Collection<?>) retval) {
                        resultList.add(obj instanceof Document document ? document : new Document((Map<String, Object>) obj));
                    }
                } else {
                    resultList.add(new Document("retval", retval));
                }
            } else if (retval instanceof Document) {
                resultList.add((Document) retval);
            } else {
                resultList.add(new Document("retval", retval));
            }
        }
    }
    /**
     * Handles a raw value rather than a command reply: same cursor and iterable dispatch, but
     * non-document values are wrapped under the key "result", and a plain Map is converted with
     * MongoJSUtils.createBasicDocument. For example, 42 becomes {result: 42}, and a list of maps
     * becomes one row per map.
     */
    protected void setExecutionResult(Object retval) {
        if (retval instanceof FindIterable) {
            result = new MGCursor((FindIterable<Document>) retval);
        } else if (retval instanceof MGCursor) {
            result = (MGCursor) retval;
        } else if (retval instanceof MongoIterable) {
            iterableResult = (MongoIterable) retval;
        } else {
            resultList = new ArrayList<>(1);
            if (retval instanceof Collection) {
                boolean objects = true;
                for (Object obj : (Collection<?>) retval) {
                    if (!(obj instanceof Map)) {
                        objects = false;
                        break;
                    }
                }
                if (objects) {
                    // Real objects list
                    for (Object obj : (Collection<?>) retval) {
                        resultList.add(obj instanceof Document document ? document : new Document((Map<String, Object>) obj));
                    }
                } else if (retval instanceof Document) {
                    resultList.add((Document) retval);
                } else {
                    resultList.add(new Document("result", retval));
                }
            } else if (retval instanceof Document) {
                resultList.add((Document) retval);
            } else if (retval instanceof Map) {
                resultList.add(MongoJSUtils.createBasicDocument((Map) retval));
            } else {
                resultList.add(new Document("result", retval));
            }
        }
    }

    protected void setExecutionResult(UpdateResult updateResult) {
        // Uses the driver's modified count, so documents that matched but were left unchanged are
        // not counted.
        updateRowCount = updateResult.getModifiedCount();
    }

    protected void setExecutionResult(DeleteResult deleteResult) {
        updateRowCount = deleteResult.getDeletedCount();
    }

    protected void setExecutionResult(InsertOneResult insertOneResult) {
        // A single-document insert always counts as one row.
        updateRowCount = 1;
    }

    @Override
    public DBSEntity getSourceEntity() {
        return collection;
    }
}
