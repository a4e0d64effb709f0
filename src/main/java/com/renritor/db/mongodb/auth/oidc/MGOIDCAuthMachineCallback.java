/*
 * Gets a MongoDB OIDC access token through the OAuth client-credentials grant. onRequest hands off
 * to requestClientCredentialsToken, which collects the client id, secret, issuer, scopes and
 * audience from the driver's IdpInfo and the connection settings into an ordered form. It then
 * picks an endpoint builder from OIDCProviders, and requestToken posts the encoded form and turns
 * the JSON reply into a callback result. Every call shares the same connection settings and a
 * single HttpClient.
 */
package com.renritor.db.mongodb.auth.oidc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.MongoCredential;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

public class MGOIDCAuthMachineCallback implements MongoCredential.OidcCallback {
    private final DBPConnectionConfiguration connectionInfo;
    private final HttpClient httpClient;

    public MGOIDCAuthMachineCallback(@NotNull DBPConnectionConfiguration connectionInfo) {
        this.connectionInfo = connectionInfo;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    }

    @Override
    public MongoCredential.OidcCallbackResult onRequest(MongoCredential.OidcCallbackContext context) {
        try {
            // Any failure, including a checked DBException for a missing issuer or a bad status,
            // is wrapped in an unchecked IllegalStateException so it can leave onRequest.
            return requestClientCredentialsToken(context);
        } catch (Exception e) {
            throw new IllegalStateException("MongoDB OIDC machine authentication failed", e);
        }
    }

    private MongoCredential.OidcCallbackResult requestClientCredentialsToken(
        @NotNull MongoCredential.OidcCallbackContext context
    ) throws Exception {
        // If no provider is set, "KeyCloak" is used; OIDCProviders also maps unknown ids to it.
        String providerId = firstNonEmpty(
            connectionInfo.getProviderProperty("oidcProvider"),
            "KeyCloak"
        );

        // The client id is resolved first, so a missing client id is reported before a missing
        // issuer.
        String clientId = resolveClientId(context);
        // The secret is an auth property; settings saved before hold it as a provider property.
        String clientSecret = firstNonEmpty(
            connectionInfo.getAuthProperty("oidcClientSecret"),
            connectionInfo.getProviderProperty("oidcClientSecret")
        );

        // Insertion order sets the order of the encoded body: grant_type, client_id, optional
        // client_secret, scope, optional audience.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_id", clientId);

        // With no secret, the client_secret field is left out rather than sent empty.
        if (!CommonUtils.isEmpty(clientSecret)) {
            form.put("client_secret", clientSecret);
        }

        String issuer = resolveIssuer(context);

        // Scopes are space-separated; when encoded, the default becomes
        // scope=openid+profile+email.
        String scopesProp = firstNonEmpty(
            connectionInfo.getProviderProperty("oidcScopes"),
            "openid profile email"
        );

        form.put("scope", scopesProp);

        String audience = connectionInfo.getProviderProperty("oidcAudience");
        if (!CommonUtils.isEmpty(audience)) {
            form.put("audience", audience);
        }

        OIDCProvider provider = OIDCProviders.getProvider(providerId);

        String tokenEndpoint = provider.buildTokenEndpoint(issuer);
        return requestToken(tokenEndpoint, form);
    }

    private MongoCredential.OidcCallbackResult requestToken(String tokenEndpoint, Map<String, String> formData)
        throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(tokenEndpoint))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(urlEncodeForm(formData)))
            .build();

        HttpResponse<String> response = httpClient.send(
            request,
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
        );
        // Any status outside 200–299, such as 401, fails with the response body in the message.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new DBException("OIDC token endpoint returned status "
                + response.statusCode()
                + ": "
                + response.body());
        }

        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();

        // If the access_token field is absent, this line throws, and onRequest wraps the error.
        String accessToken = json.get("access_token").getAsString();
        // If the reply has no expires_in, the token is treated as valid for 300 seconds.
        long expiresIn = json.has("expires_in") ? json.get("expires_in").getAsLong() : 300L;

        // No refresh token is passed back to the driver.
        return new MongoCredential.OidcCallbackResult(accessToken, Duration.ofSeconds(expiresIn), null);
    }

    private String resolveIssuer(@NotNull MongoCredential.OidcCallbackContext context) throws DBException {
        MongoCredential.IdpInfo idpInfo = context.getIdpInfo();
        String issuer = idpInfo == null ? null : idpInfo.getIssuer();
        // A configured oidcIssuer overrides the issuer the server advertised in IdpInfo.
        issuer = firstNonEmpty(
            connectionInfo.getProviderProperty("oidcIssuer"),
            issuer
        );
        if (CommonUtils.isEmpty(issuer)) {
            throw new DBException("OIDC issuer is not configured");
        }
        return issuer;
    }

    private String resolveClientId(@NotNull MongoCredential.OidcCallbackContext context) {
        MongoCredential.IdpInfo idpInfo = context.getIdpInfo();
        String clientId = idpInfo == null ? null : idpInfo.getClientId();
        // The client id from IdpInfo wins over the configured oidcClientId, the reverse of the
        // issuer order.
        clientId = firstNonEmpty(
            clientId,
            connectionInfo.getProviderProperty("oidcClientId")
        );
        if (CommonUtils.isEmpty(clientId)) {
            throw new IllegalStateException("OIDC client id is not configured");
        }
        return clientId;
    }

    private static String urlEncodeForm(Map<String, String> formValues) {
        StringBuilder sb = new StringBuilder();
        for (var entry : formValues.entrySet()) {
            // The '&' separator goes only between pairs, so the body never starts with one.
            if (!sb.isEmpty()) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            sb.append('=');
            // A null value is encoded as an empty string, giving "key=".
            sb.append(URLEncoder.encode(CommonUtils.notEmpty(entry.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String firstNonEmpty(@Nullable String primary, @Nullable String fallback) {
        // If both are empty, the result is "" rather than null; for example firstNonEmpty("",
        // null) returns "".
        return CommonUtils.isEmpty(primary) ? CommonUtils.notEmpty(fallback) : primary;
    }
}
