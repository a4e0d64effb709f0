/*
 * Runs a JavaScript query against the session's default database. When the data source supports
 * server-side eval, the script is sent as an eval command and the reply's retval becomes the
 * result. Otherwise a MongoJSProcessor evaluates it and its return value is stored through
 * setExecutionResult(Object). Text the script outputs is collected and handed out once as
 * statement warnings.
 */
package com.renritor.db.mongodb.exec;

import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.exec.js.MongoJSCollection;
import com.renritor.db.mongodb.exec.js.MongoJSDatabase;
import com.renritor.db.mongodb.exec.js.MongoJSProcessor;
import com.renritor.db.mongodb.model.MGDatabase;

import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.utils.CommonUtils;

public class MGEvalStatement extends MGBaseStatement {

    private static final Log log = Log.getLog(MGEvalStatement.class);

    /**
     * Filled by the eval callback and drained by getStatementWarnings; both methods are
     * synchronized on this statement.
     */
    private final List<String> pendingOutput = new ArrayList<>();

    public MGEvalStatement(MGSession session, String query) {
        super(session, query);
    }

    @Override
    public boolean executeStatement() throws DBCException {
        beforeExecute();
        try {
            MGDatabase activeDatabase = getSession().getExecutionContext().getDefaultCatalog();
            if (activeDatabase == null) {
                // Thrown inside the try, so handleExecuteError records it and afterExecute still
                // runs.
                throw new DBCException("No current database set. Please, specify default database in connection settings.");
            }
            String js = getQueryString();
            if (isEvalSupported()) {
                runInEval(activeDatabase, js);
            } else {
                try {
                    MongoJSProcessor jsProcessor = MongoJSProcessor.forStatement(getSession(), this, activeDatabase);
                    Object result = jsProcessor.eval(js, this::addOutputMessage);
                    // A null, collection-handle or database-handle return yields no rows, so such
                    // a script reports no result set.
                    if (result != null && !(result instanceof MongoJSCollection) && !(result instanceof MongoJSDatabase)) {
                        setExecutionResult(result);
                    }
                } catch (Exception e) {
                    // Wraps the root cause, so the user sees the innermost script error instead of
                    // its wrappers.
                    throw new DBCException(CommonUtils.getRootCause(e), getSession().getExecutionContext());
                }
            }
            // An empty result list counts as no result, so a script that returned an empty array
            // reports false.
            return this.result != null || iterableResult != null || !CommonUtils.isEmpty(this.resultList);
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            afterExecute();
        }
    }

    private synchronized void addOutputMessage(String message) {
        pendingOutput.add(message);
    }

    @Override
    public synchronized Throwable[] getStatementWarnings() {
        if (pendingOutput.isEmpty()) {
            return null;
        }
        // Each message becomes an SQLWarning, and the buffer is cleared so each message is
        // reported only once.
        Throwable[] messages = pendingOutput.stream().map(SQLWarning::new).toArray(Throwable[]::new);
        pendingOutput.clear();
        return messages;
    }

    private boolean isEvalSupported() {
        return getSession().getDataSource().isEvalSupported();
    }

    private void runInEval(MGDatabase activeDatabase, String js) throws DBCException {
        // Sends the script as {eval: js}; a reply that MGUtils judges not OK becomes a
        // DBCException carrying the command's error text.
        Document commandResult = activeDatabase
                .getDatabase(getSession())
                .runCommand(new Document("eval", js));
        if (MGUtils.isCommandResultOk(commandResult)) {
            setExecutionResult(commandResult);
        } else {
            throw new DBCException("JavaScript error - " + MGUtils.getCommandResultError(commandResult));
        }
    }

}
