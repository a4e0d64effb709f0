/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept while the statements of one script run, so a later statement sees what an earlier one
 * stored.
 */
public class DBCScriptContext {

    private final Map<String, Object> data = new HashMap<>();

    public synchronized Object getData(String name) {
        return data.get(name);
    }

    public synchronized void setData(String name, Object value) {
        data.put(name, value);
    }
}
