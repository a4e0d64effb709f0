/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

/**
 * A value with inner parts (a list, a map, a structure).
 */
public interface DBDComplexValue extends DBDValue {
}
