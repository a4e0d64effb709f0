/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

/**
 * An object that exists in the editor before it is saved to the database.
 */
public interface DBPSaveableObject {

    void setPersisted(boolean persisted);
}
