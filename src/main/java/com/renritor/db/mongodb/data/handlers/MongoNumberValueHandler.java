/*
 * Formats and parses numeric MongoDB values for display and editing. Each instance is built around
 * a formatter profile. NATIVE and EDIT display formats produce plain numeric strings that follow
 * the profile's scientific-notation preference, which is read once at construction. Other formats
 * go through a "number" formatter that is created lazily from the profile and cached until
 * refreshValueHandlerConfiguration clears it. Parsing passes Number objects through unchanged and
 * converts any other object from its string form.
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDDataFormatter;
import org.jkiss.dbeaver.model.data.DBDDataFormatterProfile;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandlerConfigurable;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.data.formatters.DefaultDataFormatter;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Number value handler
 */
public class MongoNumberValueHandler extends MongoBaseValueHandler implements DBDValueHandlerConfigurable {

    private static final Log log = Log.getLog(MongoNumberValueHandler.class);

    private final DBDDataFormatterProfile formatterProfile;
    private final boolean useScientificNotation;
    /**
     * Null means no formatter has been created since construction or the last refresh.
     */
    private DBDDataFormatter formatter;

    public MongoNumberValueHandler(DBSTypedObject typedObject, DBDDataFormatterProfile formatterProfile) {
        this.formatterProfile = formatterProfile;

        // The preference is read only here, so a changed setting needs a new handler instance;
        // refreshValueHandlerConfiguration resets only the formatter.
        useScientificNotation = formatterProfile.getPreferenceStore().getBoolean("resultset.format.numeric.scientific");
    }

    @Override
    public void refreshValueHandlerConfiguration(DBSTypedObject typedObject)
    {
        // Dropping the cached formatter makes the next formatted display build a new one from the
        // profile's current settings.
        formatter = null;
    }

    @NotNull
    @Override
    public synchronized String getValueDisplayString(@NotNull DBSTypedObject column, @Nullable Object value, @NotNull DBDDisplayFormat format)
    {
        if (value == null) {
            // Null is rendered by the shared default display for the given format.
            return DBValueFormatting.getDefaultValueDisplayString(null, format);
        } else if (format == DBDDisplayFormat.NATIVE || format == DBDDisplayFormat.EDIT) {
            if (value instanceof Number) {
                return DBValueFormatting.convertNumberToNativeString((Number)value, useScientificNotation);
            } else {
                // Non-Number values in native or edit format are shown through their own toString.
                return value.toString();
            }
        } else {
            if (formatter == null) {
                try {
                    formatter = formatterProfile.createFormatter(
                        "number", column);
                } catch (Exception e) {
                    log.error("Can't create formatter for number value handler", e);
                    // If the profile cannot build a formatter, the default formatter is cached
                    // instead, so the failure is logged once until the next refresh.
                    formatter = DefaultDataFormatter.INSTANCE;
                }
            }
            return formatter.formatValue(value);
        }
    }

    @NotNull
    @Override
    public Class<Number> getValueObjectType(@NotNull DBSTypedObject attribute)
    {
        return Number.class;
    }

    @Nullable
    @Override
    public Object getValueFromObject(@NotNull DBCSession session, @NotNull DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException
    {
        if (object == null) {
            return null;
        } else if (object instanceof Number) {
            return object;
        }
        // Other input, such as text typed into an editor, is parsed with the cached formatter,
        // which is still null if no formatted display has happened since construction or refresh.
        return DBValueFormatting.convertStringToNumber(object.toString(), Number.class, formatter, validateValue);
    }

    /**
     * Always reports Number, whatever the type argument.
     */
    public Class<? extends Number> getNumberType(DBSTypedObject type) {
        return Number.class;
    }

    @Override
    protected void bindParameter(MGSession session, MGCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException {

    }
}
