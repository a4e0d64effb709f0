/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * The binding of a result set column, made from the column's metadata.
 */
public class DBDAttributeBindingMeta extends DBDAttributeBinding {

    public DBDAttributeBindingMeta(DBSAttributeBase metaAttribute) {
        super(metaAttribute);
    }
}
