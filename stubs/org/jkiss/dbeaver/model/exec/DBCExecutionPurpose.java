/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * Why a session is opened: user work, utility work or metadata reads.
 */
public enum DBCExecutionPurpose {
    USER,
    UTIL,
    META
}
