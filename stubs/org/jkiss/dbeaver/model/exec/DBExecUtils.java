/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * Helpers for opening execution contexts.
 */
public final class DBExecUtils {

    private DBExecUtils() {
    }

    /**
     * Opens a context: the action that connects it.
     */
    @FunctionalInterface
    public interface ContextOpener {
        void open(DBCExecutionContext context) throws DBException;
    }

    public static void startContextInitiation(DBPDataSourceContainer container) {
    }

    public static void finishContextInitiation(DBPDataSourceContainer container) {
    }

    /**
     * Runs the opener on the context; when it fails the context is closed and the error thrown.
     */
    public static void tryOpenContext(DBCExecutionContext context, ContextOpener opener) throws DBException {
        try {
            opener.open(context);
        } catch (DBException | RuntimeException e) {
            try {
                context.close();
            } catch (RuntimeException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }
}
