/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

/**
 * Where a name is going to be used: shown to the user, or put in a statement.
 */
public enum DBPEvaluationContext {
    UI,
    DML
}
