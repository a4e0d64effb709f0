/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * The names of a context's default catalog and schema, kept so a reopened context can be set up the
 * same way.
 */
public record DBCCachedContextDefaults(String catalogName, String schemaName) {
}
