/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

/**
 * A named object whose name can be changed (new and renamed objects).
 */
public interface DBPNamedObject2 extends DBPNamedObject {

    void setName(String newName);
}
