/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * The binding of a nested attribute of a value's type (a field inside a document).
 */
public class DBDAttributeBindingType extends DBDAttributeBinding {

    public DBDAttributeBindingType(DBSAttributeBase typeAttribute) {
        super(typeAttribute);
    }
}
