/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.preferences;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.utils.CommonUtils;

/**
 * Host settings by name. A new store holds the defaults of the settings this plug-in reads.
 */
public class DBPPreferenceStore {

    private final Map<String, Object> values = new HashMap<>();

    public DBPPreferenceStore() {
        values.put("resultset.binary.stringMaxLength", 32);
        values.put("resultset.format.numeric.scientific", false);
        values.put("database.meta.client.name.disable", false);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return CommonUtils.toBoolean(values.get(name));
    }

    public int getInt(String name) {
        return CommonUtils.toInt(values.get(name));
    }
}
