/*
 * Holds the execution context for one unit of Mongo work, routes each query text to either an
 * SQL-style statement or a script-evaluation statement, and owns the script processors registered
 * during the session. Processors added through addJsProcessor stay open until close, which closes
 * them all before closing the base session.
 */
package com.renritor.db.mongodb.exec;

import com.renritor.db.mongodb.exec.js.MongoJSProcessor;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.NoSQLConstants;
import com.mongodb.client.ClientSession;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.AbstractSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;

public class MGSession extends AbstractSession {

    private final MGExecutionContext executionContext;

    /**
     * Closed in the order they were registered.
     */
    private final List<MongoJSProcessor> jsProcessors = new ArrayList<>();

    public MGSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle, MGExecutionContext executionContext) {
        super(monitor, purpose, taskTitle);
        this.executionContext = executionContext;
    }

    @NotNull
    @Override
    public MGExecutionContext getExecutionContext() {
        return executionContext;
    }

    @NotNull
    @Override
    public MGDataSource getDataSource() {
        return executionContext.getDataSource();
    }

    public ClientSession getClientSession() {
        return executionContext.getClientSession();
    }

    public void addJsProcessor(MongoJSProcessor jsProcessor) {
        jsProcessors.add(jsProcessor);
    }

    @NotNull
    @Override
    public DBCStatement prepareStatement(@NotNull DBCStatementType type, @NotNull String query, boolean scrollable, boolean updatable, boolean returnGeneratedKeys) throws DBCException {
        // Comments are stripped using the data source's SQL dialect before matching, and the
        // pattern must match the whole stripped text, while the statement receives the original
        // query with comments. A match yields MGCustomStatement; anything else, such as a script,
        // yields MGEvalStatement.
        final Matcher sqlSelectMatcher = NoSQLConstants.SQL_PATTERN.matcher(SQLUtils.stripComments(getDataSource().getSQLDialect(), query));
        if (sqlSelectMatcher.matches()) {
            return new MGCustomStatement(this, query);
        }
        return new MGEvalStatement(this, query);
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        // Cancelling interrupts the thread running the blocking call, if one is known; nothing
        // else is stopped here.
        if (blockThread != null) {
            blockThread.interrupt();
        }
    }

    @Override
    public void close() {
        for (MongoJSProcessor processor : jsProcessors) {
            processor.close();
        }
        // Cleared after closing so a repeated close does not close the same processors twice.
        jsProcessors.clear();
        super.close();
    }
}
