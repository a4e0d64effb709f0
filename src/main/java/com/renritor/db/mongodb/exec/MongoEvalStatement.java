/*
 * Runs the query text as JavaScript against the session's default database, using the server's
 * eval command when the data source supports it and a local JavaScript processor otherwise. Either
 * path stores its outcome through setExecutionResult, and the statement reports whether a cursor,
 * iterable or non-empty document list came out.
 */
package com.renritor.db.mongodb.exec;

import com.renritor.db.mongodb.exec.js.MongoJSCollection;
import com.renritor.db.mongodb.exec.js.MongoJSDatabase;
import com.renritor.db.mongodb.exec.js.MongoJSProcessor;
import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.CommandResult;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

/**
 * MongoEvalStatement
 */
public class MongoEvalStatement extends MongoBaseStatement {

    private static final Log log = Log.getLog(MongoEvalStatement.class);

    public MongoEvalStatement(MongoSession session, String query)
    {
        super(session, query);
    }

    @Override
    public boolean executeStatement() throws DBCException {
        beforeExecute();
        try {
            MGDatabase activeDatabase = getSession().getExecutionContext().getDefaultCatalog();
            // Without a default database there is nothing to evaluate against, so the run fails
            // before any script is sent.
            if (activeDatabase == null) {
                throw new DBCException("No current database set. Please, specify default database in connection settings.");
            }
            String js = getQueryString();
            if (isEvalSupported()) {
                runInEval(activeDatabase, js);
            } else {
                try {
                    MongoJSProcessor jsProcessor = MongoJSProcessor.forStatement(getSession(), this, activeDatabase);
                    Object result = jsProcessor.eval(js);
                    // Collection or database handles returned by the script are not stored as
                    // results, so a script ending in such a handle produces no result set.
                    if (result != null && !(result instanceof MongoJSCollection) && !(result instanceof MongoJSDatabase)) {
                        setExecutionResult(result);
                    }
                } catch (Exception e) {
                    // The innermost cause of the exception is reported, wrapped with the session's
                    // execution context.
                    throw new DBCException(GeneralUtils.getRootCause(e), getSession().getExecutionContext());
                }
            }
            // A write result alone doesn't count here, and an empty document list also gives
            // false.
            return (this.result != null || iterableResult != null) || !CommonUtils.isEmpty(resultList);
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            afterExecute();
        }
    }

    private boolean isEvalSupported() {
        return getSession().getDataSource().isEvalSupported();
    }

    private void runInEval(MGDatabase activeDatabase, String js) throws DBCException {
        // The script is evaluated with no arguments; a response that isn't ok becomes an exception
        // carrying the server's error message.
        CommandResult commandResult = activeDatabase.getDB(getSession()).doEval(js, new Object[0]);
        if (!commandResult.ok()) {
            throw new DBCException("JavaScript error - " + commandResult.getErrorMessage());
        }
        setExecutionResult(commandResult);
    }
}
