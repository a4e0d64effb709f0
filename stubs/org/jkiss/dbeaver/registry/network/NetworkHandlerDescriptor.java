/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.registry.network;

/**
 * A kind of network handler a plug-in contributes (e.g. "mongo_ssl") and the class that
 * implements it.
 */
public class NetworkHandlerDescriptor {

    private final String id;

    public NetworkHandlerDescriptor(String id, String label, Class<?> handlerClass) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
