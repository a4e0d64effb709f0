package com.renritor.db.mongodb.auth;

import com.renritor.db.mongodb.MGConstants;

import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;

public class MechanismListProvider implements IPropertyValueListProvider<Object> {

    @Override
    public boolean allowCustomValue() {
        // Only listed mechanisms can be picked.
        return false;
    }

    @Override
    public Object[] getPossibleValues(Object object) {
        // OIDC credentials get their two flows. With no credentials object, the full MongoDB list
        // is offered.
        if (object instanceof MGAuthModelOIDCCredentials) {
            return new Object[]{"OIDC_HUMAN_CALLBACK", "OIDC_CALLBACK"};
        }
        return object == null
            ? MGConstants.SUPPORTED_AUTH_MECHANISMS.toArray()
            : ((MGAuthModelCredentials) object).getSupportedMechanisms().toArray();
    }

}
