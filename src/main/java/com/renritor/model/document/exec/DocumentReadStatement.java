/*
 * A base for statements that run a single document query within a session. It keeps the owning
 * session and the execution source, and rejects batching with DBCFeatureNotSupportedException. On
 * close it reports the statement to query-manager logging, but only when the session has logging
 * enabled. Subclasses supply execution and the update row count.
 */
package com.renritor.model.document.exec;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.qm.QMUtils;

/**
 * Base of document statements: a statement of the session that runs one query and is not batched.
 */
public abstract class DocumentReadStatement<S extends DBCSession> implements DBCStatement {

    private final S session;
    /**
     * Null until setStatementSource is called.
     */
    private DBCExecutionSource statementSource;

    protected DocumentReadStatement(S session) {
        this.session = session;
    }

    @Override
    public S getSession() {
        return session;
    }

    @Override
    public DBCExecutionSource getStatementSource() {
        return statementSource;
    }

    @Override
    public void setStatementSource(DBCExecutionSource source) {
        this.statementSource = source;
    }

    @Override
    public void addToBatch() throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public long[] executeStatementBatch() throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public void close() {
        // getUpdateRowCount, supplied by the subclass, is called only when logging is enabled, and
        // it is called from inside close.
        if (session.isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementClose(this, getUpdateRowCount());
        }
    }
}
