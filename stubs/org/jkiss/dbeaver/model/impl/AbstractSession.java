/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Base of sessions: the monitor, purpose and title given when it is opened. Statements of all but
 * metadata sessions are reported to the query manager.
 */
public abstract class AbstractSession implements DBCSession {

    private final DBRProgressMonitor monitor;
    private final DBCExecutionPurpose purpose;

    protected AbstractSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle) {
        this.monitor = monitor;
        this.purpose = purpose;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return monitor;
    }

    @Override
    public boolean isLoggingEnabled() {
        return purpose != DBCExecutionPurpose.META;
    }

    @Override
    public DBPDataSource getDataSource() {
        return getExecutionContext().getDataSource();
    }

    /**
     * The session holds nothing of its own; subclasses release what they hold and call this.
     */
    @Override
    public void close() {
    }
}
