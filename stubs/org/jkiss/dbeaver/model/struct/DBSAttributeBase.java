/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPNamedObject;

/**
 * A named, typed attribute (column or document field).
 */
public interface DBSAttributeBase extends DBSTypedObject, DBPNamedObject {
}
