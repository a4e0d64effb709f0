/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * How rows are read: attribute constraints (conditions and ordering) plus free-form WHERE text.
 */
public class DBDDataFilter {

    private final List<DBDAttributeConstraint> constraints = new ArrayList<>();
    private String where;

    public List<DBDAttributeConstraint> getConstraints() {
        return constraints;
    }

    public void addConstraint(DBDAttributeConstraint constraint) {
        constraints.add(constraint);
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public boolean hasConditions() {
        return (where != null && !where.isBlank()) || constraints.stream().anyMatch(DBDAttributeConstraint::hasCondition);
    }

    public boolean hasOrdering() {
        return constraints.stream().anyMatch(c -> c.getOrderPosition() > 0);
    }

    /**
     * The ordered constraints by their order position.
     */
    public List<DBDAttributeConstraint> getOrderConstraints() {
        return constraints.stream()
            .filter(c -> c.getOrderPosition() > 0)
            .sorted(Comparator.comparingInt(DBDAttributeConstraint::getOrderPosition))
            .toList();
    }
}
