package com.renritor.model.document.exec;

import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * Base of document result sets: rows of a statement, counted from -1 (before the first row).
 */
public abstract class DocumentResultSet<S extends DBCSession, ST extends DBCStatement> implements DBCResultSet {

    protected final ST statement;
    /**
     * Index of the current row: -1 before the first one.
     */
    protected int itemNumber = -1;

    protected DocumentResultSet(ST statement) {
        // itemNumber starts at -1, so the first move to the next row lands on row 0.
        this.statement = statement;
    }

    @Override
    public S getSession() {
        // Unchecked cast: the statement's session is taken to be of type S.
        return (S) statement.getSession();
    }

    @Override
    public ST getSourceStatement() {
        return statement;
    }
}
