/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.runtime;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;

/**
 * A monitor that shows nothing. cancel() marks it canceled and cancels the objects blocking in it.
 */
public class VoidProgressMonitor implements DBRProgressMonitor {

    private static final Log log = Log.getLog(VoidProgressMonitor.class);

    private record Block(DBRBlockingObject object, Thread thread) {
    }

    private final Deque<Block> blocks = new ArrayDeque<>();
    private volatile boolean canceled;

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void worked(int work) {
    }

    @Override
    public void done() {
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public synchronized void startBlock(DBRBlockingObject object, String taskName) {
        blocks.push(new Block(object, Thread.currentThread()));
    }

    @Override
    public synchronized void endBlock() {
        blocks.poll();
    }

    public void cancel() {
        canceled = true;
        Block[] active;
        synchronized (this) {
            active = blocks.toArray(new Block[0]);
        }
        for (Block block : active) {
            try {
                block.object().cancelBlock(this, block.thread());
            } catch (DBException e) {
                log.debug("Cancel failed", e);
            }
        }
    }
}
