/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * Helpers for opening execution contexts.
 */
public final class DBExecUtils {

    /**
     * How many contexts of each connection are being opened right now.
     */
    private static final Map<DBPDataSourceContainer, Integer> INITIATING = new ConcurrentHashMap<>();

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
        INITIATING.merge(container, 1, Integer::sum);
    }

    public static void finishContextInitiation(DBPDataSourceContainer container) {
        INITIATING.computeIfPresent(container, (c, count) -> count > 1 ? count - 1 : null);
    }

    /**
     * Whether a context of the connection is being opened (between start and finish).
     */
    public static boolean isContextInitiating(DBPDataSourceContainer container) {
        return INITIATING.containsKey(container);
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
