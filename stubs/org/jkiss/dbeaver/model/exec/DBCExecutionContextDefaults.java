/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The default catalog and schema of an execution context, which unqualified names refer to.
 */
public interface DBCExecutionContextDefaults<CATALOG, SCHEMA> {

    CATALOG getDefaultCatalog();

    SCHEMA getDefaultSchema();

    boolean supportsCatalogChange();

    boolean supportsSchemaChange();

    void setDefaultCatalog(DBRProgressMonitor monitor, CATALOG catalog, SCHEMA schema) throws DBCException;

    void setDefaultSchema(DBRProgressMonitor monitor, SCHEMA schema) throws DBCException;

    /**
     * Reads the defaults again from the server; true when they changed or were kept.
     */
    boolean refreshDefaults(DBRProgressMonitor monitor, boolean useBootstrapSettings) throws DBException;

    DBCCachedContextDefaults getCachedDefault();
}
