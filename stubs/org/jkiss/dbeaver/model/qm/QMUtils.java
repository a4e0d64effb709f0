/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.qm;

/**
 * Access to the query manager. This stand-in keeps no query history: its handler accepts the
 * events and does nothing.
 */
public class QMUtils {

    private static final QMExecutionHandler DEFAULT_HANDLER = new QMExecutionHandler() {
    };

    public static QMExecutionHandler getDefaultHandler() {
        return DEFAULT_HANDLER;
    }
}
