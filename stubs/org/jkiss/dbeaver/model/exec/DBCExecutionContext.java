/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * One connection of a data source; sessions are opened on it.
 */
public interface DBCExecutionContext {

    String getContextName();

    DBPDataSource getDataSource();

    DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task);

    /**
     * Throws when the connection is no longer usable.
     */
    void checkContextAlive(DBRProgressMonitor monitor) throws DBException;

    boolean isConnected();

    /**
     * Reconnects; called once for each phase of DBCInvalidatePhase, in order.
     */
    void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException;

    /**
     * The default catalog/schema of this context, or null when it has none.
     */
    default DBCExecutionContextDefaults<?, ?> getContextDefaults() {
        return null;
    }

    void close();
}
