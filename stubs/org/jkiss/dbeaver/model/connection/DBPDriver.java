/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.model.DBPDataSourceProvider;

/**
 * A driver: the provider that opens its data sources. The stand-in's plain implementation is
 * org.jkiss.dbeaver.registry.SimpleDriver.
 */
public interface DBPDriver {

    String getId();

    String getName();

    DBPDataSourceProvider<?> getDataSourceProvider();
}
