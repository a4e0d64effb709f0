/*
 * Mutable holder for the OIDC settings of one MongoDB connection, filled and read by
 * MGAuthModelOIDC; getters marked @Property describe its properties, with the client secret
 * flagged as a password and the mechanism given a list provider.
 */
package com.renritor.db.mongodb.auth;

import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.Property;

public class MGAuthModelOIDCCredentials extends AuthModelDatabaseNativeCredentials {

    private String provider;
    private String issuer;
    private String clientId;
    private String clientSecret;
    private String audience;
    private String scopes;
    private String mechanism;
    /**
     * MGAuthModelOIDC.loadCredentials calls setSource with the raw authSource property and no
     * fallback, so this default is replaced by whatever that property holds.
     */
    private String source = "admin";
    /**
     * True by default, matching the load path, which treats a missing oidcHumanCallback as true.
     */
    private boolean humanCallback = true;

    @Property
    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Property
    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    @Property
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Property(password = true)
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * MGAuthModelOIDC derives the mechanism from this flag on both load and save.
     */
    public boolean isHumanCallback() {
        return humanCallback;
    }

    public void setHumanCallback(boolean humanCallback) {
        this.humanCallback = humanCallback;
    }

    @Property
    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    @Property
    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    /**
     * saveCredentials never writes this value; it writes authMechanism from the human-callback
     * flag instead, so a mechanism set here alone is not persisted.
     */
    @Property(listProvider = MechanismListProvider.class)
    public String getMechanism() {
        return mechanism;
    }

    public void setMechanism(String mechanism) {
        this.mechanism = mechanism;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
