/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSourceInfo;

/**
 * Base of data source info implementations.
 */
public abstract class AbstractDataSourceInfo implements DBPDataSourceInfo {
}
