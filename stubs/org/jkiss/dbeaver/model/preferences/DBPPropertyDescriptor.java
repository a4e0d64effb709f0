/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.preferences;

/**
 * A property a user can set (e.g. a connection property of a provider).
 */
public interface DBPPropertyDescriptor {

    String getId();

    String getCategory();

    String getDisplayName();

    Class<?> getDataType();

    Object getDefaultValue();
}
