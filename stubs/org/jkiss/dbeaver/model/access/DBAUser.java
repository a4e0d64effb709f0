/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.access;

import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A user of the database server.
 */
public interface DBAUser extends DBSObject {
}
