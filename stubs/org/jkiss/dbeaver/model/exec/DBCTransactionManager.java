/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPTransactionIsolation;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Transaction control of an execution context.
 */
public interface DBCTransactionManager {

    DBPTransactionIsolation getTransactionIsolation() throws DBCException;

    void setTransactionIsolation(DBRProgressMonitor monitor, DBPTransactionIsolation transactionIsolation) throws DBCException;

    boolean isAutoCommit() throws DBCException;

    void setAutoCommit(DBRProgressMonitor monitor, boolean autoCommit) throws DBCException;

    boolean isSupportsTransactions();

    boolean supportsSavepoints();

    DBCSavepoint setSavepoint(DBRProgressMonitor monitor, String name) throws DBCException;

    void releaseSavepoint(DBRProgressMonitor monitor, DBCSavepoint savepoint) throws DBCException;

    void commit(DBCSession session) throws DBCException;

    /**
     * Rolls back the transaction, or to the savepoint when one is given.
     */
    void rollback(DBCSession session, DBCSavepoint savepoint) throws DBCException;
}
