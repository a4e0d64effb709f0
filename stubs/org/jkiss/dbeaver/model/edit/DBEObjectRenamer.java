/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.edit;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Renames objects of one kind by queueing a command in a command context.
 */
public interface DBEObjectRenamer<OBJECT_TYPE extends DBSObject> {

    boolean canRenameObject(OBJECT_TYPE object);

    void renameObject(DBECommandContext commandContext, OBJECT_TYPE object, Map<String, Object> options, String newName) throws DBException;
}
