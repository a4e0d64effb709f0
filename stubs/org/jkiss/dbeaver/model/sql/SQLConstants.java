/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.sql;

public class SQLConstants {

    public static final String[][] DOUBLE_QUOTE_STRINGS = {{"\"", "\""}};
}
