/*
 * Builds authorization and token endpoint URLs from an issuer URL.
 */
package com.renritor.db.mongodb.auth.oidc;

public interface OIDCProvider {
    String buildAuthorizationEndpoint(String issuer);

    String buildTokenEndpoint(String issuer);
}
