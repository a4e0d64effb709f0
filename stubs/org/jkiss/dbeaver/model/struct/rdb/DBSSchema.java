/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A schema. MongoDB has none: the execution context's default schema is always null.
 */
public interface DBSSchema extends DBSObject {
}
