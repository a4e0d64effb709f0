/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import java.io.PrintWriter;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.output.DBCServerOutputReader;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Reads server output from the statement's warnings; a statement that drains its warnings on each
 * read can be polled while it runs.
 */
public class AsyncServerOutputReader implements DBCServerOutputReader {

    @Override
    public boolean isAsyncOutputReadSupported() {
        return true;
    }

    @Override
    public void readServerOutput(DBRProgressMonitor monitor, DBCExecutionContext context, DBCStatement statement, PrintWriter output) throws DBCException {
        if (statement == null) {
            return;
        }
        Throwable[] warnings = statement.getStatementWarnings();
        if (warnings != null) {
            for (Throwable warning : warnings) {
                output.println(warning.getMessage());
            }
        }
        output.flush();
    }
}
