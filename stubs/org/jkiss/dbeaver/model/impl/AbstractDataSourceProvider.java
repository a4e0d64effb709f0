/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceProvider;

/**
 * Base of providers that open data sources of one class.
 */
public abstract class AbstractDataSourceProvider<T extends DBPDataSource> implements DBPDataSourceProvider<T> {

    private final Class<T> dataSourceClass;

    protected AbstractDataSourceProvider(Class<T> dataSourceClass) {
        this.dataSourceClass = dataSourceClass;
    }

    @Override
    public Class<T> getDataSourceClass() {
        return dataSourceClass;
    }
}
