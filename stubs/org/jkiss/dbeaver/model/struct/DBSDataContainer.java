/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * An object whose rows can be read.
 */
public interface DBSDataContainer extends DBSObject {

    /**
     * Reads rows matching the filter (conditions and order; may be null), skipping firstRow rows
     * and returning at most maxRows (0 means no limit). Returns the executed statement; the caller
     * opens its result set.
     */
    DBCStatement readData(DBCSession session, DBDDataFilter dataFilter, long firstRow, long maxRows) throws DBCException;
}
