/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

/**
 * How a value is turned to text: for display, for editing, or in the database's own syntax.
 */
public enum DBDDisplayFormat {
    UI,
    EDIT,
    NATIVE
}
