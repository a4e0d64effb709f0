/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.registry;

import org.jkiss.dbeaver.model.DBPDataSourceProvider;
import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * A driver made in code: an id, a name and the provider it opens data sources with.
 */
public class SimpleDriver implements DBPDriver {

    private final String id;
    private final String name;
    private final DBPDataSourceProvider<?> provider;

    public SimpleDriver(String id, String name, DBPDataSourceProvider<?> provider) {
        this.id = id;
        this.name = name;
        this.provider = provider;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DBPDataSourceProvider<?> getDataSourceProvider() {
        return provider;
    }
}
