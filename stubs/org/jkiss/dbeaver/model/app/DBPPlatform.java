/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.app;

/**
 * The running host (see org.jkiss.dbeaver.runtime.DBWorkbench).
 */
public interface DBPPlatform {

    DBPWorkspace getWorkspace();
}
