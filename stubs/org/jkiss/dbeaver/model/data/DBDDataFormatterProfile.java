/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.impl.data.formatters.DateTimeDataFormatter;
import org.jkiss.dbeaver.model.impl.data.formatters.DefaultDataFormatter;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * A set of formatter settings over a preference store. Patterns are read from
 * "resultset.format.&lt;typeId&gt;.pattern" (typeId: timestamp), with an ISO-like default.
 */
public interface DBDDataFormatterProfile {

    DBPPreferenceStore getPreferenceStore();

    /**
     * A formatter for the type id: a date/time one for "timestamp", else the plain default one.
     */
    default DBDDataFormatter createFormatter(String typeId, DBSTypedObject type) throws Exception {
        String defaultPattern = switch (typeId) {
            case "timestamp" -> "yyyy-MM-dd HH:mm:ss.SSS";
            // Here only timestamp; the host also formats number, date and time ids.
            default -> null;
        };
        if (defaultPattern == null) {
            return DefaultDataFormatter.INSTANCE;
        }
        String pattern = getPreferenceStore().getString("resultset.format." + typeId + ".pattern");
        return new DateTimeDataFormatter(pattern == null || pattern.isEmpty() ? defaultPattern : pattern, null);
    }
}
