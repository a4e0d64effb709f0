/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSavepoint;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * Receives the query-manager events (statements, result sets, transactions). Every event is
 * ignored unless a handler overrides it.
 */
public interface QMExecutionHandler {

    default void handleStatementOpen(DBCStatement statement) {
    }

    default void handleStatementExecuteBegin(DBCStatement statement) {
    }

    default void handleStatementExecuteEnd(DBCStatement statement, long rows, Throwable error) {
    }

    default void handleStatementClose(DBCStatement statement, long rows) {
    }

    default void handleResultSetOpen(DBCResultSet resultSet) {
    }

    default void handleResultSetClose(DBCResultSet resultSet, long rowCount) {
    }

    default void handleTransactionAutocommit(DBCExecutionContext context, boolean autoCommit) {
    }

    default void handleTransactionCommit(DBCExecutionContext context) {
    }

    default void handleTransactionRollback(DBCExecutionContext context, DBCSavepoint savepoint) {
    }
}
