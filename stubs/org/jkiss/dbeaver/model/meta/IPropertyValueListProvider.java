/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.meta;

/**
 * The values a property may take on an object.
 */
public interface IPropertyValueListProvider<OBJECT> {

    boolean allowCustomValue();

    Object[] getPossibleValues(OBJECT object);
}
