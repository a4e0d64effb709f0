/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

/**
 * Gives the data source's own word for an object type (or null for the host's default).
 */
public interface DBPTermProvider {

    String getObjectTypeTerm(String path, String objectType, boolean multiple);
}
