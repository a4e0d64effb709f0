/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.struct.DBSDataContainer;

/**
 * Where a statement comes from: the data container it reads and the script it is part of (either
 * may be null).
 */
public interface DBCExecutionSource {

    default DBSDataContainer getDataContainer() {
        return null;
    }

    default DBCScriptContext getScriptContext() {
        return null;
    }
}
