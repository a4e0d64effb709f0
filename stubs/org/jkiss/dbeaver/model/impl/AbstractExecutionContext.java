/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import java.util.concurrent.atomic.AtomicLong;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Base of execution contexts: the data source, the purpose (also the context name) and a unique id.
 * OWNER is the object that owns the context's connection (the data source here).
 */
public abstract class AbstractExecutionContext<DATASOURCE extends DBPDataSource, OWNER> implements DBCExecutionContext {

    private static final AtomicLong ID_COUNTER = new AtomicLong();

    protected final DATASOURCE dataSource;
    protected final String purpose;
    private final long id = ID_COUNTER.incrementAndGet();

    protected AbstractExecutionContext(DATASOURCE dataSource, String purpose) {
        this.dataSource = dataSource;
        this.purpose = purpose;
    }

    @Override
    public String getContextName() {
        return purpose;
    }

    @Override
    public DATASOURCE getDataSource() {
        return dataSource;
    }

    /**
     * Called once the connection is up: reports the context's starting transaction mode to the
     * query manager. Returns true when the context is ready.
     */
    protected boolean initContextBootstrap(DBRProgressMonitor monitor, boolean autoCommit) throws DBCException {
        QMUtils.getDefaultHandler().handleTransactionAutocommit(this, autoCommit);
        return true;
    }

    /**
     * Called by subclasses when they close; the base holds no connection of its own to release.
     */
    protected void closeContext() {
    }

    @Override
    public String toString() {
        return purpose + " [" + id + "]";
    }
}
