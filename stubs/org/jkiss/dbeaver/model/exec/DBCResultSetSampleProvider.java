/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import java.util.List;

/**
 * A result set that can give some rows ahead, for the host to guess the row structure.
 */
public interface DBCResultSetSampleProvider {

    List<Object[]> getSampleRows(DBCSession session, int maxRows) throws DBCException;
}
