/*
 * Base for statements run in a MongoDB session: subclasses execute the query and hand the outcome
 * to a setExecutionResult overload, each of which fills one of four slots, a cursor, a driver
 * iterable, a list of documents or a write result. openResultSet builds a result set from
 * whichever slot is filled, and nextResults or close empties them. Execution is expected to call
 * beforeExecute, then handleExecuteError on failure and afterExecute in a finally block, so
 * query-manager logging and the progress-monitor block open and close in pairs and the stored
 * error reaches the end-of-execute log.
 */
package com.renritor.db.mongodb.exec;

import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.ee.model.document.exec.DocumentReadStatement;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.mongodb.client.MongoIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

/**
 * MongoBaseStatement
 */
public abstract class MongoBaseStatement extends DocumentReadStatement<MongoSession> {

    private final String query;
    protected MGCollection collection;
    protected MGCursor result;
    protected MongoIterable iterableResult;
    protected List<DBObject> resultList;
    protected WriteResult writeResult;

    private Throwable executeError;
    private int fetchSize;
    protected long offset;
    protected long limit;


    protected MongoBaseStatement(MongoSession session, String query)
    {
        super(session);
        this.query = query;
        if (session.isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementOpen(this);
        }
    }

    @Override
    public String getQueryString() {
        return query;
    }

    @Override
    public void addToBatch() throws DBCException {
        throw new DBCException("Not implemented");
    }

    @Override
    public int[] executeStatementBatch() throws DBCException {
        throw new DBCException("Not implemented");
    }

    @Nullable
    @Override
    public MongoResultSet openResultSet() throws DBCException {
        // A document list takes precedence over a cursor, and a cursor over an iterable; with none
        // of them filled there is no result set and null is returned.
        if (resultList != null) {
            return new MongoResultSet(this, resultList);
        } else if (result != null) {
            return new MongoResultSet(this, result);
        } else if (iterableResult != null) {
            return new MongoResultSet(this, iterableResult.cursor());
        }
        return null;
    }

    @Override
    public boolean hasResultSet() {
        if (resultList == null && result == null && iterableResult == null) {
            return false;
        }
        return true;
    }

    @Override
    public DBCResultSet openGeneratedKeysResultSet() throws DBCException {
        throw new DBCException("Not implemented");
    }

    @Override
    public long getUpdateRowCount() {
        // -1 means no write result was recorded, which is the case for reads.
        return writeResult == null ? -1 : writeResult.getN();
    }

    @Override
    public boolean nextResults() throws DBCException {
        // Only one result per execution is supported: all slots are cleared and false reports that
        // no further result exists.
        writeResult = null;
        result = null;
        iterableResult = null;
        resultList = null;
        return false;
    }

    @Override
    public void close() {
        if (result != null) {
            result = null;
        }
        if (iterableResult != null) {
            iterableResult = null;
        }
        if (resultList != null) {
            resultList = null;
        }
        if (getSession().isLoggingEnabled()) {
            // Logged after the result slots are cleared, with the update count still taken from
            // the write result, which close keeps.
            QMUtils.getDefaultHandler().handleStatementClose(this, getUpdateRowCount());
        }
    }

    @Override
    public void setLimit(long offset, long limit) throws DBCException {
        // Values are only recorded here; this class doesn't apply them, and subclasses read them
        // through the fields or getOffset and getLimit.
        this.offset = offset;
        this.limit = limit;
    }

    @Nullable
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
    public void cancelBlock(@NotNull DBRProgressMonitor monitor, @Nullable Thread blockThread) throws DBException {
        // A non-null thread is interrupted to stop the blocking call; without one there is nothing
        // to interrupt, so an exception is thrown.
        if (blockThread instanceof Thread) {
            blockThread.interrupt();
        } else {
            throw new DBException("Mongo query cancel not implemented");
        }
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public long getLimit() {
        return limit;
    }

    protected DBCException handleExecuteError(Throwable ex) {
        // Remembered so afterExecute can pass it to the query manager; beforeExecute resets it for
        // the next run.
        executeError = ex;
        // A DBCException passes through unchanged, so wrapping doesn't nest when a subclass has
        // already thrown one.
        if (ex instanceof DBCException) {
            return (DBCException) ex;
        }
        return new DBCException(ex, getSession().getExecutionContext());
    }

    protected void beforeExecute() {
        executeError = null;
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }
        startBlock();
    }

    protected void afterExecute() {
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

    protected void setExecutionResult(CommandResult commandResult) {
        // The server's return value sits under "retval" and its runtime type picks the slot. For
        // example, retval 5 becomes the single row {retval: 5}, and a missing retval makes the
        // whole command result the single row.
        Object retval = commandResult.get("retval");
        if (retval instanceof DBCursor) {
            result = new MGCursor((DBCursor) retval);
        } else if (retval instanceof MGCursor) {
            result = (MGCursor) retval;
        } else if (retval instanceof MongoIterable) {
            iterableResult = (MongoIterable) retval;
        } else {
            resultList = new ArrayList<>(1);
            if (retval == null) {
                // No return value - the command result itself is the result
                resultList.add(commandResult);
            } else if (retval instanceof Collection) {
                // A collection whose members are all documents is expanded into one row per
                // member; an empty collection passes this check and yields no rows.
                boolean objects = true;
                for (Object obj : (Collection<?>) retval) {
                    if (!(obj instanceof DBObject)) {
                        objects = false;
                        break;
                    }
                }
                if (objects) {
                    //noinspection unchecked
                    resultList.addAll((Collection<? extends DBObject>) retval);
                } else {
                    resultList.add((DBObject) retval);
                }
            } else if (retval instanceof DBObject) {
                resultList.add((DBObject) retval);
            } else {
                resultList.add(new BasicDBObject("retval", retval));
            }
        }
    }

    protected void setExecutionResult(Object retval) {
        // Same dispatch as the command overload, but for a value returned directly, without a
        // "retval" wrapper.
        if (retval instanceof DBCursor) {
            result = new MGCursor((DBCursor) retval);
        } else if (retval instanceof MGCursor) {
            result = (MGCursor) retval;
        } else if (retval instanceof MongoIterable) {
            iterableResult = (MongoIterable) retval;
        } else {
            resultList = new ArrayList<>(1);
            if (retval instanceof Collection) {
                boolean objects = true;
                //  Mixed list of objects and non-objects - add the collection itself as a single result
                for (Object obj : (Collection<?>) retval) {
                    if (!(obj instanceof DBObject)) {
                        objects = false;
                        break;
                    }
                }
                if (objects) {
                    //noinspection unchecked
                    resultList.addAll((Collection<? extends DBObject>) retval);
                } else if (retval instanceof DBObject) {
                    resultList.add((DBObject) retval);
                } else {
                    // A collection holding any non-document member becomes one row with the whole
                    // collection under "result".
                    resultList.add(new BasicDBObject("result", retval));
                }
            } else if (retval instanceof DBObject) {
                resultList.add((DBObject) retval);
            } else {
                // A non-document value is wrapped under the key "result", so 42 becomes the single
                // row {result: 42}.
                resultList.add(new BasicDBObject("result", retval));
            }
        }
    }

    protected void setExecutionResult(WriteResult writeResult) {
        // Only the write result is stored; it feeds getUpdateRowCount and does not create a result
        // set.
        this.writeResult = writeResult;
    }

    @Override
    public DBSEntity getSourceEntity() {
        // Null unless a subclass assigns the collection field.
        return collection;
    }
}
