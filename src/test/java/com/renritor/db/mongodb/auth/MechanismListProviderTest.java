package com.renritor.db.mongodb.auth;

import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MechanismListProviderTest {

    @Test
    @SuppressWarnings("unchecked")
    void oidcCredentialsListTheOidcFlows() throws Exception {
        // As a property editor does: the list provider named on the getter, called with the credentials object
        Property property = MGAuthModelOIDCCredentials.class.getMethod("getMechanism").getAnnotation(Property.class);
        IPropertyValueListProvider<Object> provider = property.listProvider().getDeclaredConstructor().newInstance();
        assertArrayEquals(new Object[]{"OIDC_HUMAN_CALLBACK", "OIDC_CALLBACK"}, provider.getPossibleValues(new MGAuthModelOIDCCredentials()));
    }
}
