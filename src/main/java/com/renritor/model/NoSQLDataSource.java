package com.renritor.model;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IAdaptable;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * Base of the document data sources: the container it was opened for, its main execution context
 * and every context connected on it (contexts register themselves once connected).
 */
public abstract class NoSQLDataSource<C extends DBCExecutionContext> implements DBPDataSource, DBSObjectContainer, IAdaptable {

    private final DBPDataSourceContainer container;
    /**
     * Copy-on-write, so shutdown can iterate while closing contexts remove themselves. The loop
     * walks a snapshot and never throws ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<C> contexts = new CopyOnWriteArrayList<>();

    /**
     * The main context, set by the subclass when it connects.
     */
    protected C executionContext;

    protected NoSQLDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public String getName() {
        return container.getName();
    }

    /**
     * The main context; metadata is read there as well.
     */
    @Override
    public C getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        // The meta flag is ignored and the same context is returned. It is null until the subclass
        // connects.
        return executionContext;
    }

    public void addExecutionContext(C context) {
        // Registering the same context twice keeps one entry.
        contexts.addIfAbsent(context);
    }

    public void removeExecutionContext(C context) {
        contexts.remove(context);
    }

    /**
     * The database (catalog) new contexts start in; null or empty when none is set.
     */
    public abstract String getDefaultDatabase();

    /**
     * Closes every context; each one removes itself from the list as it closes.
     */
    @Override
    public void shutdown(DBRProgressMonitor monitor) {
        // The snapshot is taken when the loop starts; a context added during shutdown is not
        // closed, only dropped by the clear below.
        for (C context : contexts) {
            context.close();
        }
        contexts.clear();
    }
}
