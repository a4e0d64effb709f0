/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * The kind of statement a session prepares.
 */
public enum DBCStatementType {
    SCRIPT
}
