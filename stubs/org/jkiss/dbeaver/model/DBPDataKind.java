/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

/**
 * The kind of a value, which selects how the host shows and edits it.
 */
public enum DBPDataKind {
    BOOLEAN,
    NUMERIC,
    STRING,
    DATETIME,
    BINARY,
    STRUCT,
    DOCUMENT,
    ARRAY,
    OBJECT,
    ROWID,
    ANY
}
