/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct;

/**
 * A data type of a data source. Its type name is its own name.
 */
public interface DBSDataType extends DBSObject, DBSTypedObject {

    @Override
    default String getTypeName() {
        return getName();
    }
}
