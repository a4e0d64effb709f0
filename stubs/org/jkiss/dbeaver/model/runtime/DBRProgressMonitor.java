/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.runtime;

/**
 * Progress and cancel of a long task. The stand-in's plain implementation is VoidProgressMonitor.
 */
public interface DBRProgressMonitor {

    void beginTask(String name, int totalWork);

    void subTask(String name);

    void worked(int work);

    void done();

    boolean isCanceled();

    /**
     * True when callers should answer from caches rather than read the server.
     */
    default boolean isForceCacheUsage() {
        return false;
    }

    /**
     * Registers an object that blocks the current thread until endBlock; cancel reaches it.
     */
    void startBlock(DBRBlockingObject object, String taskName);

    void endBlock();
}
