/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.DBException;

/**
 * Something that may block a thread (a running statement, a fetch); the monitor cancels it
 * through cancelBlock.
 */
public interface DBRBlockingObject {

    void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException;
}
