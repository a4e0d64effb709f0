/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;

/**
 * The auth models known to the host, by id (a connection names its model by id).
 */
public class AuthModelRegistry {

    private static final AuthModelRegistry INSTANCE = new AuthModelRegistry();

    /**
     * Starts empty, unlike the host's registry, which loads models its plug-ins declare.
     */
    private final Map<String, AuthModelDatabaseNative<?>> models = new ConcurrentHashMap<>();

    public static AuthModelRegistry getInstance() {
        return INSTANCE;
    }

    public void registerAuthModel(String id, AuthModelDatabaseNative<?> model) {
        models.put(id, model);
    }

    public AuthModelDatabaseNative<?> getAuthModel(String id) {
        return id == null ? null : models.get(id);
    }
}
