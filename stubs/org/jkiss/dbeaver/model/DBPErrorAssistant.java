/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Tells the host what kind of error an exception is and where it points in a query.
 */
public interface DBPErrorAssistant {

    enum ErrorType {
        NORMAL,
        CONNECTION_LOST
    }

    class ErrorPosition {
        public int line = -1;
        public int position = -1;
    }

    ErrorType discoverErrorType(Throwable error);

    ErrorPosition[] getErrorPosition(DBRProgressMonitor monitor, DBCExecutionContext context, String query, Throwable error);
}
