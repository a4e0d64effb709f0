/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.net;

/**
 * The SSL network handler: it adds nothing to the connection itself; the data source reads the
 * handler configuration and builds its SSL context (see SSLHandlerTrustStoreImpl).
 */
public class SSLHandlerImpl {
}
