/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Describes a kind of data source and opens data sources of it.
 */
public interface DBPDataSourceProvider<T extends DBPDataSource> {

    void init(DBPPlatform platform);

    long getFeatures();

    default Class<? extends T> getDataSourceClass() {
        return null;
    }

    DBPPropertyDescriptor[] getConnectionProperties(
        DBRProgressMonitor monitor,
        DBPDriver driver,
        DBPDataSourceContainer dataSourceContainer,
        DBPConnectionConfiguration connectionInfo) throws DBException;

    String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo);

    /**
     * Opens (connects) a data source for the container; it is of getDataSourceClass().
     */
    DBPDataSource openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;
}
