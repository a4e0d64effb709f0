/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * A named point inside a transaction.
 */
public interface DBCSavepoint {

    String getName();
}
