/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

/**
 * Content whose data is held in memory.
 */
public interface DBDContentCached {

    Object getCachedValue();
}
