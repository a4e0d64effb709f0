/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.registry.network;

/**
 * A kind of network handler a plug-in contributes (e.g. "mongo_ssl") and the class that
 * implements it.
 */
public class NetworkHandlerDescriptor {

    private final String id;
    private final String label;
    private final Class<?> handlerClass;

    public NetworkHandlerDescriptor(String id, String label, Class<?> handlerClass) {
        this.id = id;
        this.label = label;
        this.handlerClass = handlerClass;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Class<?> getHandlerClass() {
        return handlerClass;
    }
}
