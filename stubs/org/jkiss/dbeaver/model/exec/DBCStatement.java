/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.runtime.DBRBlockingObject;
import org.jkiss.dbeaver.model.struct.DBSEntity;

/**
 * A prepared query of a session: executed, then its result set or update count is read.
 */
public interface DBCStatement extends DBRBlockingObject, AutoCloseable {

    DBCSession getSession();

    String getQueryString();

    DBCExecutionSource getStatementSource();

    void setStatementSource(DBCExecutionSource source);

    /**
     * Runs the statement; true when it produced a result set.
     */
    boolean executeStatement() throws DBCException;

    void addToBatch() throws DBCException;

    long[] executeStatementBatch() throws DBCException;

    /**
     * The result set of the last execution, or null when there is none.
     */
    DBCResultSet openResultSet() throws DBCException;

    boolean hasResultSet();

    /**
     * Rows changed by the last execution, -1 when unknown.
     */
    long getUpdateRowCount();

    /**
     * Moves to the next result of the execution; false when there is none.
     */
    boolean nextResults() throws DBCException;

    /**
     * Rows to skip and the most rows to return (0: no limit).
     */
    void setLimit(long offset, long limit) throws DBCException;

    /**
     * Messages of the last execution (such as script output), or null.
     */
    Throwable[] getStatementWarnings() throws DBCException;

    void setStatementTimeout(int timeout) throws DBCException;

    int getResultsFetchSize();

    void setResultsFetchSize(int fetchSize) throws DBCException;

    /**
     * The entity the statement reads or changes, when known.
     */
    default DBSEntity getSourceEntity() {
        return null;
    }

    @Override
    void close();
}
