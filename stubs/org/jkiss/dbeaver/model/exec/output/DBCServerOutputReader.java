/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec.output;

import java.io.PrintWriter;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Reads the messages a server or script printed while a statement ran.
 */
public interface DBCServerOutputReader {

    /**
     * Whether output can be read while the statement is still running.
     */
    boolean isAsyncOutputReadSupported();

    /**
     * Writes the output of the statement that is pending, one message a line.
     */
    void readServerOutput(DBRProgressMonitor monitor, DBCExecutionContext context, DBCStatement statement, PrintWriter output) throws DBCException;
}
