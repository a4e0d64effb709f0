/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.registry.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The network handlers known to the host, by id. Plug-ins' handlers are registered at start.
 */
public class NetworkHandlerRegistry {

    private static final NetworkHandlerRegistry INSTANCE = new NetworkHandlerRegistry();

    private final Map<String, NetworkHandlerDescriptor> descriptors = new ConcurrentHashMap<>();

    public static NetworkHandlerRegistry getInstance() {
        return INSTANCE;
    }

    public void registerDescriptor(NetworkHandlerDescriptor descriptor) {
        descriptors.put(descriptor.getId(), descriptor);
    }

    public NetworkHandlerDescriptor getDescriptor(String id) {
        return descriptors.get(id);
    }
}
