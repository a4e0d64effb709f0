/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * A handler that depends on settings; told when they change.
 */
public interface DBDValueHandlerConfigurable {

    void refreshValueHandlerConfiguration(DBSTypedObject typedObject);
}
