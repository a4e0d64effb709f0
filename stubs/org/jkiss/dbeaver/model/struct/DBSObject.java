/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBPObject;

/**
 * A named object of a data source's structure.
 */
public interface DBSObject extends DBPObject, DBPNamedObject {

    DBPDataSource getDataSource();

    default boolean isPersisted() {
        return true;
    }
}
