/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.sql;

/**
 * The SQL flavour of a data source.
 */
public interface SQLDialect {

    String getDialectName();

    /**
     * Pairs of opening and closing identifier quotes.
     */
    default String[][] getIdentifierQuoteStrings() {
        return SQLConstants.DOUBLE_QUOTE_STRINGS;
    }

    default boolean validIdentifierStart(char c) {
        return Character.isLetter(c);
    }
}
