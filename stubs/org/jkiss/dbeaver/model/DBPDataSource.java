/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;

/**
 * A connected data source, opened by its provider for a container.
 */
public interface DBPDataSource extends DBPObject {

    DBPDataSourceContainer getContainer();

    DBPDataSourceInfo getInfo();

    default Object getDataSourceFeature(String featureId) {
        return null;
    }

    SQLDialect getSQLDialect();

    /**
     * Reads what the data source needs after it is opened (databases, users, server info).
     */
    void initialize(DBRProgressMonitor monitor) throws DBException;

    /**
     * The main execution context (the meta one when meta is true and the source has one).
     */
    DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta);

    /**
     * A new execution context with its own connection, set up like initFrom when it is given.
     */
    DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException;

    /**
     * Closes every execution context of the data source.
     */
    void shutdown(DBRProgressMonitor monitor);
}
