/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.data.formatters;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.jkiss.dbeaver.model.data.DBDDataFormatter;

/**
 * Formats dates and java.time values with a pattern in a zone (null: the system zone), and parses
 * text in that pattern to an OffsetDateTime (pattern with a zone), LocalDateTime or LocalDate.
 */
public class DateTimeDataFormatter implements DBDDataFormatter {

    private final DateTimeFormatter formatter;
    private final ZoneId zone;

    public DateTimeDataFormatter(String pattern, ZoneId zone) {
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.zone = zone;
    }

    /**
     * The zone given at creation, or null for the system zone.
     */
    public ZoneId getZone() {
        return zone;
    }

    @Override
    public String formatValue(Object value) {
        if (value instanceof Date date) {
            value = Instant.ofEpochMilli(date.getTime());
        }
        if (value instanceof Instant instant) {
            value = instant.atZone(zone == null ? ZoneId.systemDefault() : zone);
        }
        if (value instanceof TemporalAccessor temporal) {
            try {
                return formatter.format(temporal);
            } catch (DateTimeException e) {
                // The pattern needs fields the value lacks (e.g. a time of a date)
                return temporal.toString();
            }
        }
        return value == null ? null : value.toString();
    }

    @Override
    public Object parseValue(String text, Class<?> typeHint) throws ParseException {
        try {
            TemporalAccessor value = formatter.parseBest(text.trim(), ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
            return value instanceof ZonedDateTime zoned ? zoned.toOffsetDateTime() : value;
        } catch (DateTimeParseException e) {
            throw new ParseException(e.getMessage(), e.getErrorIndex());
        }
    }
}
