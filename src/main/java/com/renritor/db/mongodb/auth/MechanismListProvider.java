package com.renritor.db.mongodb.auth;

import com.renritor.db.mongodb.MGConstants;

import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;

public class MechanismListProvider implements IPropertyValueListProvider<MGAuthModelCredentials> {

    @Override
    public boolean allowCustomValue() {
        // Only listed mechanisms can be picked.
        return false;
    }

    @Override
    public Object[] getPossibleValues(MGAuthModelCredentials object) {
        // With no credentials object, the full MongoDB list is offered.
        return object == null
            ? MGConstants.SUPPORTED_AUTH_MECHANISMS.toArray()
            : object.getSupportedMechanisms().toArray();
    }

}
