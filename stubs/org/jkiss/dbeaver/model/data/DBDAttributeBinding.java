/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import java.util.List;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * An attribute as the host shows it in a result: it stands for the attribute it is made from and
 * may hold the bindings of its nested attributes (the fields of a document).
 */
public abstract class DBDAttributeBinding implements DBSAttributeBase {

    protected final DBSAttributeBase attribute;

    protected DBDAttributeBinding(DBSAttributeBase attribute) {
        this.attribute = attribute;
    }

    @Override
    public String getName() {
        return attribute.getName();
    }

    @Override
    public String getTypeName() {
        return attribute.getTypeName();
    }

    @Override
    public int getTypeID() {
        return attribute.getTypeID();
    }

    @Override
    public DBPDataKind getDataKind() {
        return attribute.getDataKind();
    }

    /**
     * The bindings of the nested attributes, or null when the attribute has none.
     */
    public List<DBDAttributeBinding> getNestedBindings() {
        // Always null here; the host returns bindings built for nested attributes.
        return null;
    }
}
