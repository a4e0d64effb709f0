/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataKind;

/**
 * Something that has a data type: a column, an attribute, a parameter or a type itself.
 */
public interface DBSTypedObject {

    String getTypeName();

    int getTypeID();

    DBPDataKind getDataKind();
}
