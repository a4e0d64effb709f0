/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import java.text.ParseException;

/**
 * Formats values of one kind to text and parses them back.
 */
public interface DBDDataFormatter {

    String formatValue(Object value);

    Object parseValue(String text, Class<?> typeHint) throws ParseException;
}
