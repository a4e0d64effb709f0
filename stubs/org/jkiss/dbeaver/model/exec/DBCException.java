/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;

/**
 * An error of a session, statement or execution context; it may name the context it came from.
 */
public class DBCException extends DBException {

    private final DBCExecutionContext executionContext;

    public DBCException(String message) {
        this(message, null, null);
    }

    public DBCException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public DBCException(Throwable cause, DBCExecutionContext executionContext) {
        this(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause, executionContext);
    }

    public DBCException(String message, Throwable cause, DBCExecutionContext executionContext) {
        super(message, cause);
        this.executionContext = executionContext;
    }

    public DBCExecutionContext getExecutionContext() {
        return executionContext;
    }
}
