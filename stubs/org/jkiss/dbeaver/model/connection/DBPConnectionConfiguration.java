/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.connection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;

/**
 * The settings of a connection: address, URL, user, connection properties, provider properties,
 * auth model and its properties, and network handlers (e.g. "mongo_ssl"). The host keeps the auth
 * properties with the password in its secure credential store, the other properties in plain
 * settings.
 */
public class DBPConnectionConfiguration {

    private String hostName;
    private String hostPort;
    private String databaseName;
    private String url;
    private String userName;
    private String userPassword;
    private String authModelId;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, String> providerProperties = new LinkedHashMap<>();
    private final Map<String, String> authProperties = new LinkedHashMap<>();
    private final List<DBWHandlerConfiguration> handlers = new ArrayList<>();

    public DBPConnectionConfiguration() {
    }

    public DBPConnectionConfiguration(DBPConnectionConfiguration source) {
        this.hostName = source.hostName;
        this.hostPort = source.hostPort;
        this.databaseName = source.databaseName;
        this.url = source.url;
        this.userName = source.userName;
        this.userPassword = source.userPassword;
        this.authModelId = source.authModelId;
        this.properties.putAll(source.properties);
        this.providerProperties.putAll(source.providerProperties);
        this.authProperties.putAll(source.authProperties);
        for (DBWHandlerConfiguration handler : source.handlers) {
            this.handlers.add(new DBWHandlerConfiguration(handler));
        }
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostPort() {
        return hostPort;
    }

    public void setHostPort(String hostPort) {
        this.hostPort = hostPort;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getAuthModelId() {
        return authModelId;
    }

    public void setAuthModelId(String authModelId) {
        this.authModelId = authModelId;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * A null value removes the property.
     */
    public void setProperty(String name, String value) {
        put(properties, name, value);
    }

    public String getProviderProperty(String name) {
        return providerProperties.get(name);
    }

    public void setProviderProperty(String name, String value) {
        put(providerProperties, name, value);
    }

    public String getAuthProperty(String name) {
        return authProperties.get(name);
    }

    public void setAuthProperty(String name, String value) {
        put(authProperties, name, value);
    }

    /**
     * The handler configuration with this handler id, or null.
     */
    public DBWHandlerConfiguration getHandler(String id) {
        for (DBWHandlerConfiguration handler : handlers) {
            if (handler.getId().equals(id)) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Adds the handler configuration, replacing one with the same handler id.
     */
    public void updateHandler(DBWHandlerConfiguration handler) {
        handlers.removeIf(h -> h.getId().equals(handler.getId()));
        handlers.add(handler);
    }

    private static void put(Map<String, String> map, String name, String value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }
}
