/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import java.util.Map;
import java.util.LinkedHashMap;

import org.jkiss.dbeaver.model.data.DBDDataFormatterProfile;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValue;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.data.DBDValueHandlerProvider;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Model helpers: meta sessions, value handlers, type and name helpers, selection events.
 */
public final class DBUtils {

    /**
     * The application name servers see for the host's connections.
     */
    public static final String CLIENT_APPLICATION_NAME = "Host";

    /**
     * Value handler providers by the data source class they serve, in registration order.
     */
    private static final Map<Class<?>, DBDValueHandlerProvider> VALUE_HANDLER_PROVIDERS = new LinkedHashMap<>();

    private DBUtils() {
    }

    /**
     * Opens a metadata session on the default context of the object's data source.
     */
    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject object, String task) {
        DBCExecutionContext context = object.getDataSource().getDefaultContext(monitor, true);
        return context.openSession(monitor, DBCExecutionPurpose.META, task);
    }

    /**
     * Registers the provider of value handlers for data sources of the class (and its subclasses).
     */
    public static synchronized void registerValueHandlerProvider(Class<? extends DBPDataSource> dataSourceClass, DBDValueHandlerProvider provider) {
        VALUE_HANDLER_PROVIDERS.put(dataSourceClass, provider);
    }

    /**
     * The handler the first provider registered for the data source gives for the type, with the
     * formatter profile over the connection's preferences; null when no provider gives one.
     */
    public static synchronized DBDValueHandler findValueHandler(DBPDataSource dataSource, DBSTypedObject type) {
        DBDDataFormatterProfile profile = () -> dataSource.getContainer().getPreferenceStore();
        DBDFormatSettings settings = () -> profile;
        for (Map.Entry<Class<?>, DBDValueHandlerProvider> entry : VALUE_HANDLER_PROVIDERS.entrySet()) {
            if (entry.getKey().isInstance(dataSource)) {
                DBDValueHandler handler = entry.getValue().getValueHandler(dataSource, settings, type);
                if (handler != null) {
                    return handler;
                }
            }
        }
        // Null in this stub when no provider gives a handler; the host falls back to its default
        // value handler instead.
        return null;
    }

    /**
     * Of two types, the one that can hold the values of both: either when they are of one kind,
     * else an ANY-kind one, else a string one, else the first. A null type yields the other.
     */
    public static <T extends DBSTypedObject> T getMoreCommonType(T type1, T type2) {
        if (type1 == null || type2 == null) {
            return type1 == null ? type2 : type1;
        }
        if (type1.getDataKind() != type2.getDataKind()) {
            for (DBPDataKind kind : new DBPDataKind[] {DBPDataKind.ANY, DBPDataKind.STRING}) {
                if (type1.getDataKind() == kind) {
                    return type1;
                } else if (type2.getDataKind() == kind) {
                    return type2;
                }
            }
        }
        return type1;
    }

    /**
     * The raw value a host value object wraps, or the value itself.
     */
    public static Object getRawValue(Object value) {
        return value instanceof DBDValue dbValue ? dbValue.getRawValue() : value;
    }

    /**
     * The name without the first pair of quotes that encloses it (quoteStrings: {open, close}
     * pairs); a doubled closing quote inside stands for one.
     */
    public static String getUnQuotedIdentifier(String name, String[][] quoteStrings) {
        if (name == null) {
            return null;
        }
        for (String[] quotes : quoteStrings) {
            if (name.length() >= quotes[0].length() + quotes[1].length() && name.startsWith(quotes[0]) && name.endsWith(quotes[1])) {
                return name.substring(quotes[0].length(), name.length() - quotes[1].length()).replace(quotes[1] + quotes[1], quotes[1]);
            }
        }
        return name;
    }

    /**
     * Announces that the context's default object changed from oldObject to newObject. The
     * stand-in has no listeners to tell, so it does nothing.
     */
    public static void fireObjectSelectionChange(DBSObject oldObject, DBSObject newObject, DBCExecutionContext context) {
    }

    /**
     * The application name a connection reports to the server: the host's name and the purpose of
     * the context (its name when no purpose is given).
     */
    public static String getClientApplicationName(DBPDataSourceContainer container, DBCExecutionContext context, String purpose) {
        String detail = purpose != null ? purpose : (context != null ? context.getContextName() : null);
        return detail == null ? CLIENT_APPLICATION_NAME : CLIENT_APPLICATION_NAME + " - " + detail;
    }
}
