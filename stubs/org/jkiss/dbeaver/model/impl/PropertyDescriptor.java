/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;

/**
 * Holds a property's id, category, name, type and default, discarding description, required,
 * validValues and editable, unlike the host's class.
 */
public class PropertyDescriptor implements DBPPropertyDescriptor {

    private final String category;
    private final String id;
    private final String displayName;
    private final Class<?> dataType;
    private final Object defaultValue;

    public PropertyDescriptor(String category, String id, String displayName, String description, Class<?> dataType,
                              boolean required, Object defaultValue, Object[] validValues, boolean editable) {
        this.category = category;
        this.id = id;
        this.displayName = displayName;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getDataType() {
        return dataType;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
