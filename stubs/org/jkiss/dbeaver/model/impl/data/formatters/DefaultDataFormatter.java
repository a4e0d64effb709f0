/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.data.formatters;

import java.math.BigDecimal;

import org.jkiss.dbeaver.model.data.DBDDataFormatter;

/**
 * Formats a value as its plain text (decimals without an exponent) and parses text as itself.
 */
public class DefaultDataFormatter implements DBDDataFormatter {

    public static final DefaultDataFormatter INSTANCE = new DefaultDataFormatter();

    @Override
    public String formatValue(Object value) {
        if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public Object parseValue(String text, Class<?> typeHint) {
        return text;
    }
}
