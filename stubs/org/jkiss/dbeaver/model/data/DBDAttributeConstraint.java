/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;

/**
 * The filter and order settings of one attribute: a condition (operator and value, possibly
 * negated) and a sort position (1-based; 0: not ordered).
 */
public class DBDAttributeConstraint {

    private final String attributeName;
    private DBCLogicalOperator operator;
    private Object value;
    private boolean reverseOperator;
    private int orderPosition;
    private boolean orderDescending;

    public DBDAttributeConstraint(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getFullAttributeName() {
        return attributeName;
    }

    /**
     * The condition operator, or null when the attribute is not filtered.
     */
    public DBCLogicalOperator getOperator() {
        return operator;
    }

    public void setOperator(DBCLogicalOperator operator) {
        this.operator = operator;
    }

    /**
     * The condition value: one value, a collection or array for IN, two values for BETWEEN.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isReverseOperator() {
        return reverseOperator;
    }

    public void setReverseOperator(boolean reverseOperator) {
        this.reverseOperator = reverseOperator;
    }

    public boolean hasCondition() {
        return operator != null;
    }

    public int getOrderPosition() {
        return orderPosition;
    }

    public void setOrderPosition(int orderPosition) {
        this.orderPosition = orderPosition;
    }

    public boolean isOrderDescending() {
        return orderDescending;
    }

    public void setOrderDescending(boolean orderDescending) {
        this.orderDescending = orderDescending;
    }
}
