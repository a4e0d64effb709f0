/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A catalog: a named container of schemas or objects in a database, such as an execution
 * context's default catalog.
 */
public interface DBSCatalog extends DBSObject {
}
