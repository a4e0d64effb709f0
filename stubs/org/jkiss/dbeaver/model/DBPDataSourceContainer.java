/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * A saved connection: its driver, configuration and settings, and the data source once connected.
 * The stand-in's plain implementation is org.jkiss.dbeaver.registry.SimpleDataSourceContainer.
 */
public interface DBPDataSourceContainer extends DBPNamedObject, DBPObject {

    DBPDriver getDriver();

    /**
     * The configuration as the user saved it.
     */
    DBPConnectionConfiguration getConnectionConfiguration();

    /**
     * The configuration the current connection uses (with the credentials the auth model set).
     */
    DBPConnectionConfiguration getActualConnectionConfiguration();

    DBPPreferenceStore getPreferenceStore();

    boolean isDefaultAutoCommit();

    /**
     * The connected data source, or null.
     */
    DBPDataSource getDataSource();
}
