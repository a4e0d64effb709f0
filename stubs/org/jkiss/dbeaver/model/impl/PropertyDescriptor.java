/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;

public class PropertyDescriptor implements DBPPropertyDescriptor {

    private final String category;
    private final String id;
    private final String displayName;
    private final String description;
    private final Class<?> dataType;
    private final boolean required;
    private final Object defaultValue;
    private final Object[] validValues;
    private final boolean editable;

    public PropertyDescriptor(String category, String id, String displayName, String description, Class<?> dataType,
                              boolean required, Object defaultValue, Object[] validValues, boolean editable) {
        this.category = category;
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.dataType = dataType;
        this.required = required;
        this.defaultValue = defaultValue;
        this.validValues = validValues;
        this.editable = editable;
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
    public String getDescription() {
        return description;
    }

    @Override
    public Class<?> getDataType() {
        return dataType;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Object[] getValidValues() {
        return validValues;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }
}
