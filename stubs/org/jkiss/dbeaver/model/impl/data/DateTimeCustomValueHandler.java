/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.data;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.jkiss.dbeaver.model.data.DBDDataFormatter;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.data.formatters.DateTimeDataFormatter;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Date/time values shown and parsed with the formatter the settings' profile gives for
 * getFormatterId. Text is parsed with that formatter, then as ISO-8601 (a space may stand for the
 * T); parsed text gives a java.time value (LocalDateTime, OffsetDateTime or LocalDate), a number
 * gives a Date.
 */
public abstract class DateTimeCustomValueHandler extends BaseValueHandler {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private final DBDFormatSettings formatSettings;
    private DBDDataFormatter formatter;

    protected DateTimeCustomValueHandler(DBDFormatSettings formatSettings) {
        this.formatSettings = formatSettings;
    }

    /**
     * The formatter profile id for the column ("timestamp").
     */
    protected abstract String getFormatterId(DBSTypedObject column);

    /**
     * The formatter for the column, made once; the default pattern when the profile has none.
     */
    protected synchronized DBDDataFormatter getFormatter(DBSTypedObject column) {
        if (formatter == null) {
            try {
                formatter = formatSettings.getDataFormatterProfile().createFormatter(getFormatterId(column), column);
            } catch (Exception e) {
                formatter = new DateTimeDataFormatter(DEFAULT_PATTERN, null);
            }
        }
        return formatter;
    }

    @Override
    public Class<?> getValueObjectType(DBSTypedObject attribute) {
        return Date.class;
    }

    @Override
    public String getValueDisplayString(DBSTypedObject column, Object value, DBDDisplayFormat format) {
        if (value instanceof Date || value instanceof Temporal) {
            return getFormatter(column).formatValue(value);
        }
        return super.getValueDisplayString(column, value, format);
    }

    @Override
    public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
        if (object == null || object instanceof Temporal) {
            return object;
        } else if (object instanceof Date date) {
            return copy ? new Date(date.getTime()) : date;
        } else if (object instanceof Number number) {
            return new Date(number.longValue());
        } else if (object instanceof String text) {
            try {
                return getFormatter(type).parseValue(text, null);
            } catch (ParseException e) {
                // Not in the formatter's pattern: try ISO-8601
            }
            String isoText = text.trim().replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) ", "$1T");
            List<Function<String, Object>> isoParsers = List.of(OffsetDateTime::parse, LocalDateTime::parse, LocalDate::parse);
            for (Function<String, Object> parser : isoParsers) {
                try {
                    return parser.apply(isoText);
                } catch (DateTimeParseException e) {
                    // try the next form
                }
            }
            if (validateValue) {
                throw new DBCException("Bad date/time value: " + text);
            }
            return text;
        }
        throw new DBCException("Unsupported date/time value type: " + object.getClass().getName());
    }
}
