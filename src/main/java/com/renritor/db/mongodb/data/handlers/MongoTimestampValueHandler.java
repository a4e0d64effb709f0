/*
 * Date and time handler for MongoDB values, built on the platform's custom date-time handler with
 * the "timestamp" formatter. Native display prints Dates as ISO strings, and values parsed by the
 * parent are normalised to java.util.Date using the formatter's time zone for types that carry no
 * offset. Values from script statements are read by attribute name, others by position. Binding is
 * not supported.
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.exec.MGEvalStatement;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.data.DBDDataFormatter;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.impl.data.DateTimeCustomValueHandler;
import org.jkiss.dbeaver.model.impl.data.formatters.DateTimeDataFormatter;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class MongoTimestampValueHandler extends DateTimeCustomValueHandler
{

    public MongoTimestampValueHandler(DBDFormatSettings formatSettings) {
        super(formatSettings);
    }

    @Override
    protected String getFormatterId(DBSTypedObject column)
    {
        // All columns share the timestamp formatter, so its pattern and zone apply to every Mongo
        // date value.
        return "timestamp";
    }

    @Override
    public String getValueDisplayString(DBSTypedObject column, Object value, DBDDisplayFormat format) {
        // Only Dates in NATIVE format get ISO text; other formats and value types use the parent's
        // formatting.
        if (format == DBDDisplayFormat.NATIVE) {
            if (value instanceof Date) {
                return JSONUtils.formatISODate((Date) value);
            }
        }
        return super.getValueDisplayString(column, value, format);
    }

    @Override
    public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
        Object value = super.getValueFromObject(session, type, object, copy, validateValue);
        // LocalDateTime has no zone, so it is placed in the formatter's zone before converting to
        // an instant.
        if (value instanceof LocalDateTime localDateTime) {
            return Date.from(localDateTime.atZone(getFormatterZone(type)).toInstant());
        } else if (value instanceof OffsetDateTime offsetDateTime) {
            return Date.from(offsetDateTime.toInstant());
        } else if (value instanceof LocalDate localDate) {
            return Date.from(localDate.atStartOfDay(getFormatterZone(type)).toInstant());
        }
        // Values that are already Dates, and anything else, are returned unchanged.
        return value;
    }

    /**
     * Falls back to the JVM default zone unless the column's formatter is a date-time formatter
     * with an explicit zone.
     */
    private ZoneId getFormatterZone(DBSTypedObject type) {
        ZoneId zoneId = ZoneId.systemDefault();
        DBDDataFormatter formatter = getFormatter(type);
        if (formatter instanceof DateTimeDataFormatter dateTimeFormatter && dateTimeFormatter.getZone() != null) {
            zoneId = dateTimeFormatter.getZone();
        }
        return zoneId;
    }

    @Override
    public Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException {
        // The name lookup requires the typed object to be a named object; the cast fails
        // otherwise.
        if (resultSet.getSourceStatement() instanceof MGEvalStatement) {
            // For script results, look the column up by name instead of index
            return resultSet.getAttributeValue(((DBPNamedObject)type).getName());
        } else {
            // All other statements read the value by column position.
            return resultSet.getAttributeValue(index);
        }
    }

    @Override
    public final void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject columnMetaData, int index, Object value) throws DBCException
    {
        // Final and unconditional: timestamps can never be bound as statement parameters by this
        // handler or a subclass.
        throw new DBCFeatureNotSupportedException();
    }

}
