package com.renritor.db.mongodb.auth.oidc.keycloak;

import com.renritor.db.mongodb.auth.oidc.OIDCProvider;

/**
 * Keycloak endpoints: the issuer is the realm URL, e.g. https://host/realms/myrealm.
 */
public class KeycloakOIDCProvider implements OIDCProvider {

    @Override
    public String buildAuthorizationEndpoint(String issuer) {
        return realmUrl(issuer) + "/protocol/openid-connect/auth";
    }

    @Override
    public String buildTokenEndpoint(String issuer) {
        return realmUrl(issuer) + "/protocol/openid-connect/token";
    }

    /**
     * Only one trailing slash is removed: "…/myrealm//" keeps one.
     */
    private static String realmUrl(String issuer) {
        // A trailing slash on the configured issuer would give a double slash in the path.
        return issuer.endsWith("/") ? issuer.substring(0, issuer.length() - 1) : issuer;
    }
}
