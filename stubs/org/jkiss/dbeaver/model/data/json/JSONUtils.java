/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data.json;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * JSON helpers: dates in ISO-8601 form, written as the JSON date literal ISODate("...").
 */
public final class JSONUtils {

    private static final DateTimeFormatter ISO_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private JSONUtils() {
    }

    /**
     * The date as a JSON date literal in UTC, e.g. ISODate("2024-05-01T10:15:30.000Z"); JSON readers
     * of the shell syntax read it back as the same date.
     */
    public static String formatISODate(Date date) {
        return date == null ? null : "ISODate(\"" + ISO_DATE_FORMAT.format(Instant.ofEpochMilli(date.getTime())) + "\")";
    }

    /**
     * A date from a Date, epoch milliseconds or ISO-8601 text: date and time with an offset or Z,
     * date and time without one (UTC), or a date alone (UTC midnight); a space may stand for the T.
     * The text may be wrapped as formatISODate writes it. Null gives null; other text throws
     * IllegalArgumentException.
     */
    public static Date parseDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number number) {
            return new Date(number.longValue());
        }
        String text = value.toString().trim()
            .replaceFirst("^ISODate\\(\\s*[\"'](.*)[\"']\\s*\\)$", "$1")
            .replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) ", "$1T");
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException ignored) {
            // no offset
        }
        try {
            return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException ignored) {
            // no time
        }
        try {
            return Date.from(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Not an ISO-8601 date: " + value, e);
        }
    }
}
