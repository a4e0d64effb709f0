/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A large value (binary or text) whose data is held in a storage.
 */
public interface DBDContent extends DBDValue {

    DBPDataSource getDataSource();

    long getContentLength() throws DBCException;

    String getContentType();

    DBDContentStorage getContents(DBRProgressMonitor monitor) throws DBCException;

    /**
     * Replaces the data with the storage's (null: a null value); true when the storage was taken
     * over and must not be released by the caller.
     */
    boolean updateContents(DBRProgressMonitor monitor, DBDContentStorage storage) throws DBException;

    /**
     * Returns to the data as it was loaded.
     */
    void resetContents();

    /**
     * Text for the format, or null when the content has none of its own.
     */
    String getDisplayString(DBDDisplayFormat format);
}
