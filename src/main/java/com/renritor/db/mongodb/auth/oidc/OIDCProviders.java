/*
 * Looks up OIDCProvider implementations by id; only "KeyCloak" is registered.
 */
package com.renritor.db.mongodb.auth.oidc;

import com.renritor.db.mongodb.auth.oidc.keycloak.KeycloakOIDCProvider;

import java.util.Map;

public class OIDCProviders {

    private OIDCProviders() {
    }

    public static final Map<String, OIDCProvider> PROVIDERS = Map.of(
        "KeyCloak", new KeycloakOIDCProvider()
    );

    public static OIDCProvider getProvider(String id) {
        // Any unregistered id gets the Keycloak provider instead of an error.
        return PROVIDERS.getOrDefault(id, PROVIDERS.get("KeyCloak"));
    }
}
