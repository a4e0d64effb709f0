/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

/**
 * A handler of values made of other values (lists, documents).
 */
public interface DBDValueHandlerComposite extends DBDValueHandler {
}
