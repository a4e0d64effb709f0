/*
 * Moves MongoDB OIDC settings between a connection configuration and a credentials object.
 * loadCredentials takes the base class result and fills each OIDC field from provider properties,
 * the user password and the client secret. saveCredentials writes the same fields back and then
 * lets the base class save its own part. Empty provider and scope values fall back to KeyCloak and
 * "openid profile email" in both directions, so neither is stored empty. The mechanism is never
 * read from the configuration; it is always derived from the human-callback flag.
 */
package com.renritor.db.mongodb.auth;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.utils.CommonUtils;

/**
 * Auth model that stores MongoDB OIDC settings as provider properties of the connection, the client
 * secret as an auth property kept with the saved credentials, and maps them to and from
 * MGAuthModelOIDCCredentials.
 */
public class MGAuthModelOIDC extends AuthModelDatabaseNative<MGAuthModelOIDCCredentials> {

    public static final String ID = "mongodb_oidc";

    /**
     * Returns defaultValue when value is null or empty, so a blank property counts as unset; e.g.
     * getOrDefault("", "KeyCloak") gives "KeyCloak".
     */
    private static String getOrDefault(String value, String defaultValue) {
        return CommonUtils.isEmpty(value) ? defaultValue : value;
    }

    @NotNull
    @Override
    public MGAuthModelOIDCCredentials createCredentials() {
        return new MGAuthModelOIDCCredentials();
    }

    @NotNull
    @Override
    public MGAuthModelOIDCCredentials loadCredentials(@NotNull DBPDataSourceContainer dataSource,
                                                      @NotNull DBPConnectionConfiguration configuration) {
        // The base class returns credentials with its own fields already loaded; the OIDC fields
        // are filled in on top of them.
        MGAuthModelOIDCCredentials credentials = super.loadCredentials(dataSource, configuration);
        credentials.setProvider(getOrDefault(configuration.getProviderProperty("oidcProvider"), "KeyCloak"));
        credentials.setUserPassword(configuration.getUserPassword());
        credentials.setSource(configuration.getProviderProperty("authSource"));
        credentials.setIssuer(configuration.getProviderProperty("oidcIssuer"));
        credentials.setClientId(configuration.getProviderProperty("oidcClientId"));
        // Settings saved before the secret moved to the auth properties hold it as a provider property.
        credentials.setClientSecret(getOrDefault(configuration.getAuthProperty("oidcClientSecret"),
            configuration.getProviderProperty("oidcClientSecret")));
        credentials.setAudience(configuration.getProviderProperty("oidcAudience"));
        credentials.setScopes(getOrDefault(configuration.getProviderProperty("oidcScopes"), "openid profile email"));

        String humanCallbackRaw = configuration.getProviderProperty("oidcHumanCallback");
        // A missing flag means human callback: null gives true, "false" gives false, and any other
        // text such as "yes" also gives false, because Boolean.parseBoolean accepts only "true",
        // ignoring case.
        boolean humanCallback = humanCallbackRaw == null || Boolean.parseBoolean(humanCallbackRaw);
        credentials.setHumanCallback(humanCallback);
        // Derived from the flag rather than read from the stored authMechanism property, so
        // mechanism and flag cannot disagree after loading.
        credentials.setMechanism(humanCallback ? "OIDC_HUMAN_CALLBACK" : "OIDC_CALLBACK");
        return credentials;
    }

    @Override
    public void saveCredentials(@NotNull DBPDataSourceContainer dataSource,
                                @NotNull DBPConnectionConfiguration configuration,
                                @NotNull MGAuthModelOIDCCredentials credentials) {
        boolean humanCallback = credentials.isHumanCallback();
        String mechanism = humanCallback ? "OIDC_HUMAN_CALLBACK" : "OIDC_CALLBACK";
        // authMechanism and oidcHumanCallback are both written from the same flag, so they stay
        // consistent.
        configuration.setProviderProperty("authMechanism", mechanism);
        configuration.setProviderProperty("oidcHumanCallback", String.valueOf(humanCallback));
        configuration.setProviderProperty("oidcProvider", getOrDefault(credentials.getProvider(), "KeyCloak"));
        configuration.setProviderProperty("oidcIssuer", credentials.getIssuer());
        configuration.setProviderProperty("oidcClientId", credentials.getClientId());
        configuration.setAuthProperty("oidcClientSecret", credentials.getClientSecret());
        // The secret now lives only in the auth property; clearing the provider-property copy
        // removes any secret that a configuration still held there.
        configuration.setProviderProperty("oidcClientSecret", null);
        configuration.setProviderProperty("oidcAudience", credentials.getAudience());
        configuration.setProviderProperty("oidcScopes", getOrDefault(credentials.getScopes(), "openid profile email"));
        configuration.setProviderProperty("authSource", credentials.getSource());
        configuration.setUserPassword(credentials.getUserPassword());
        // Runs last, after every OIDC property has been set on the configuration.
        super.saveCredentials(dataSource, configuration, credentials);
    }
}
