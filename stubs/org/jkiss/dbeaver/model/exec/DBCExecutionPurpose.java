/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * Why a session is opened: user work, scripts, utility work or metadata reads.
 */
public enum DBCExecutionPurpose {
    USER(true),
    USER_SCRIPT(true),
    UTIL(false),
    META(false);

    private final boolean user;

    DBCExecutionPurpose(boolean user) {
        this.user = user;
    }

    public boolean isUser() {
        return user;
    }
}
