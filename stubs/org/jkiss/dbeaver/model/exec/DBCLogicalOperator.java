/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * A filter condition operator, with its SQL text and the number of values it takes (-1: a list).
 */
public enum DBCLogicalOperator {
    IS_NULL("IS NULL", 0),
    IS_NOT_NULL("IS NOT NULL", 0),
    EQUALS("=", 1),
    NOT_EQUALS("<>", 1),
    GREATER(">", 1),
    GREATER_EQUALS(">=", 1),
    LESS("<", 1),
    LESS_EQUALS("<=", 1),
    LIKE("LIKE", 1),
    IN("IN", -1),
    BETWEEN("BETWEEN", 2);

    private final String stringValue;
    private final int argumentCount;

    DBCLogicalOperator(String stringValue, int argumentCount) {
        this.stringValue = stringValue;
        this.argumentCount = argumentCount;
    }

    public String getStringValue() {
        return stringValue;
    }

    public int getArgumentCount() {
        return argumentCount;
    }
}
