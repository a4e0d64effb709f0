/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A schema: a named container of database objects, such as an execution context's default
 * schema. Data sources without schemas have none.
 */
public interface DBSSchema extends DBSObject {
}
