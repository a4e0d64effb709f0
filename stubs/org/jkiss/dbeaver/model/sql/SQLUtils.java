/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.sql;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.utils.CommonUtils;

public class SQLUtils {

    /**
     * Removes "--" line comments and block comments outside string literals ('...') and quoted
     * identifiers; a block comment becomes a space. The result is trimmed.
     */
    public static String stripComments(SQLDialect dialect, String query) {
        String[][] quotes = dialect == null ? SQLConstants.DOUBLE_QUOTE_STRINGS : dialect.getIdentifierQuoteStrings();
        StringBuilder result = new StringBuilder(query.length());
        int length = query.length();
        int i = 0;
        while (i < length) {
            String[] quote = query.charAt(i) == '\'' ? new String[]{"'", "'"} : null;
            for (int k = 0; quote == null && k < quotes.length; k++) {
                if (query.startsWith(quotes[k][0], i)) {
                    quote = quotes[k];
                }
            }
            if (quote != null) {
                int end = query.indexOf(quote[1], i + quote[0].length());
                end = end < 0 ? length : end + quote[1].length();
                result.append(query, i, end);
                i = end;
            } else if (query.startsWith("--", i)) {
                int end = query.indexOf('\n', i);
                i = end < 0 ? length : end;
            } else if (query.startsWith("/*", i)) {
                int end = query.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 2;
                result.append(' ');
            } else {
                result.append(query.charAt(i++));
            }
        }
        return result.toString().trim();
    }

    /**
     * Splits a qualified name (e.g. "db"."coll".name) at the delimiters outside quotes. Quotes are
     * removed unless keepQuotes.
     */
    public static String[] splitFullIdentifier(String name, String delimiter, String[][] quoteStrings, boolean keepQuotes) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            String[] quote = null;
            for (String[] pair : quoteStrings) {
                if (name.startsWith(pair[0], i)) {
                    quote = pair;
                    break;
                }
            }
            if (quote != null) {
                int end = name.indexOf(quote[1], i + quote[0].length());
                if (end < 0) {
                    end = name.length();
                }
                part.append(keepQuotes ? name.substring(i, Math.min(name.length(), end + quote[1].length()))
                    : name.substring(i + quote[0].length(), end));
                i = end + quote[1].length();
            } else if (name.startsWith(delimiter, i)) {
                parts.add(part.toString().trim());
                part.setLength(0);
                i += delimiter.length();
            } else {
                part.append(name.charAt(i++));
            }
        }
        parts.add(part.toString().trim());
        return parts.toArray(new String[0]);
    }

    /**
     * A regular expression matching what the LIKE pattern matches: % any text, _ one character,
     * a backslash makes the next character literal.
     */
    public static String makeRegexFromLike(String like) {
        StringBuilder regex = new StringBuilder("^");
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                if (c == '\\' && i + 1 < like.length()) {
                    c = like.charAt(++i);
                }
                if ("\\.[]{}()<>*+-=!?^$|".indexOf(c) >= 0) {
                    regex.append('\\');
                }
                regex.append(c);
            }
        }
        return regex.append('$').toString();
    }

    /**
     * Appends the filter's conditions as an SQL condition: each attribute constraint with an
     * operator, then the free-form WHERE text, joined by AND. Values are written as literals when
     * inlineCriteria, as ? parameters otherwise.
     */
    public static void appendConditionString(DBDDataFilter filter, DBPDataSource dataSource, String conditionTable,
                                             StringBuilder query, boolean inlineCriteria) {
        List<String> conditions = new ArrayList<>();
        for (DBDAttributeConstraint constraint : filter.getConstraints()) {
            DBCLogicalOperator operator = constraint.getOperator();
            if (operator == null) {
                continue;
            }
            StringBuilder condition = new StringBuilder(attributeName(constraint, conditionTable));
            condition.append(' ').append(operator.getStringValue());
            List<String> values = new ArrayList<>();
            for (Object value : operator.getArgumentCount() == 1 ? Collections.singletonList(constraint.getValue()) : values(constraint.getValue())) {
                values.add(inlineCriteria ? literal(value) : "?");
            }
            if (operator.getArgumentCount() < 0) {
                condition.append(" (").append(String.join(", ", values)).append(')');
            } else if (operator.getArgumentCount() > 0) {
                condition.append(' ').append(String.join(" AND ", values));
            }
            conditions.add(constraint.isReverseOperator() ? "NOT (" + condition + ")" : condition.toString());
        }
        if (!CommonUtils.isEmpty(filter.getWhere())) {
            conditions.add(conditions.isEmpty() ? filter.getWhere() : "(" + filter.getWhere() + ")");
        }
        query.append(String.join(" AND ", conditions));
    }

    /**
     * Appends the filter's ordering: the ordered attribute constraints by position.
     */
    public static void appendOrderString(DBDDataFilter filter, DBPDataSource dataSource, String conditionTable,
                                         boolean subQuery, StringBuilder query) {
        List<String> items = new ArrayList<>();
        for (DBDAttributeConstraint constraint : filter.getOrderConstraints()) {
            items.add(attributeName(constraint, conditionTable) + (constraint.isOrderDescending() ? " DESC" : " ASC"));
        }
        query.append(String.join(", ", items));
    }

    private static String attributeName(DBDAttributeConstraint constraint, String conditionTable) {
        String name = constraint.getFullAttributeName();
        return conditionTable == null ? name : conditionTable + "." + name;
    }

    /**
     * The values of a list value (a collection or an array); a single value as a list of one.
     */
    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection<?> collection) {
            values.addAll(collection);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    /**
     * An SQL literal: NULL, numbers and booleans as they are, anything else as a quoted string.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
