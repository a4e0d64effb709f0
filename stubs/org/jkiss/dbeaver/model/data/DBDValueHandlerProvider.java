/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Gives the value handler for a typed object of a data source (null: not handled here). Providers
 * are registered with DBUtils.registerValueHandlerProvider.
 */
public interface DBDValueHandlerProvider {

    DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject);
}
