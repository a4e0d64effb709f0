/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.registry.network.NetworkHandlerDescriptor;
import org.jkiss.utils.CommonUtils;

/**
 * The settings of one network handler (e.g. SSL) of a connection: enabled flag, plain properties
 * and secure properties (secrets and certificate texts).
 */
public class DBWHandlerConfiguration {

    private final NetworkHandlerDescriptor descriptor;
    private final DBPDataSourceContainer dataSource;
    private boolean enabled;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, String> secureProperties = new LinkedHashMap<>();

    public DBWHandlerConfiguration(NetworkHandlerDescriptor descriptor, DBPDataSourceContainer dataSource) {
        this.descriptor = descriptor;
        this.dataSource = dataSource;
    }

    public DBWHandlerConfiguration(DBWHandlerConfiguration source) {
        this(source.descriptor, source.dataSource);
        this.enabled = source.enabled;
        this.properties.putAll(source.properties);
        this.secureProperties.putAll(source.secureProperties);
    }

    public String getId() {
        return descriptor.getId();
    }

    public DBPDataSourceContainer getDataSource() {
        return dataSource;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getStringProperty(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBooleanProperty(String name) {
        return CommonUtils.toBoolean(properties.get(name));
    }

    public String getSecureProperty(String name) {
        return secureProperties.get(name);
    }

    public void setSecureProperty(String name, String value) {
        secureProperties.put(name, value);
    }
}
