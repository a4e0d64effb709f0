/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

/**
 * A value object of the host that wraps a raw database value.
 */
public interface DBDValue {

    Object getRawValue();

    boolean isNull();

    boolean isModified();

    /**
     * Frees what the value holds; it is not used afterwards.
     */
    void release();
}
