/*
 * Supplies access tokens to the MongoDB Java driver's OIDC callback by running an
 * authorization-code login with PKCE in the user's browser. onRequest first tries a refresh grant,
 * using the driver's refresh token or the one kept from the last success. It falls back to the
 * browser flow when there is no refresh token or the refresh fails. The browser flow starts a
 * short-lived local HTTP listener, opens the provider's authorization URL, waits for the redirect
 * to deliver a code, then exchanges that code at the token endpoint. Settings come from the IdP
 * info the driver passes, else from the connection's provider properties. The refresh token is the
 * only mutable state kept between calls.
 */
package com.renritor.db.mongodb.auth.oidc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.MongoCredential;
import com.mongodb.MongoCredential.IdpInfo;
import com.mongodb.MongoCredential.OidcCallbackContext;
import com.mongodb.MongoCredential.OidcCallbackResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

public class MGOIDCAuthHumanCallback implements MongoCredential.OidcCallback {
    private static final Log log = Log.getLog(MGOIDCAuthHumanCallback.class);
    /**
     * Used both in the redirect URI sent to the provider and as the listener's context, so the two
     * always agree.
     */
    private static final String CALLBACK_PATH = "/redirect";
    /**
     * Default port for the local redirect listener when oidcCallbackPort is not set: the one MongoDB
     * tools use for their OIDC redirect, not the server port 27017 a local server may hold.
     */
    private static final int DEFAULT_CALLBACK_PORT = 27097;

    private final DBPConnectionConfiguration connectionInfo;
    private final HttpClient httpClient;
    /**
     * Refresh token from the last successful grant; volatile so a later onRequest on another
     * thread sees it. It is overwritten with null when a response carries no refresh token.
     */
    private volatile String refreshToken;

    public MGOIDCAuthHumanCallback(DBPConnectionConfiguration connectionInfo) {
        this.connectionInfo = connectionInfo;
        // One client serves every token request; this 30-second connect timeout is separate from
        // the per-request timeout set in requestToken.
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    }

    @Override
    public OidcCallbackResult onRequest(OidcCallbackContext oidcCallbackContext) {
        // The driver's timeout bounds the wait for the browser callback; when the driver gives
        // none, three minutes are allowed.
        Duration timeout = Optional.ofNullable(oidcCallbackContext.getTimeout()).orElse(Duration.ofMinutes(3));
        try {
            // A refresh token handed in by the driver wins over the one kept here; when both are
            // missing firstNonEmpty returns an empty string, which the check below treats as
            // absent.
            String candidateRefresh = firstNonEmpty(oidcCallbackContext.getRefreshToken(), refreshToken);
            if (!CommonUtils.isEmpty(candidateRefresh)) {
                // requestTokensByRefresh returns null instead of throwing on any failure, so a
                // rejected or expired refresh token just leads to the browser flow.
                OidcCallbackResult refreshed = requestTokensByRefresh(candidateRefresh);
                if (refreshed != null) {
                    refreshToken = refreshed.getRefreshToken();
                    return refreshed;
                }
            }

            OidcCallbackResult browserResult = runBrowserFlow(oidcCallbackContext, timeout);
            refreshToken = browserResult.getRefreshToken();
            return browserResult;
        } catch (Exception e) {
            // Every failure, including a timeout while waiting for the browser, is rethrown
            // unchecked, since this method declares no checked exceptions.
            throw new IllegalStateException("MongoDB OIDC authentication failed", e);
        }
    }

    private OidcCallbackResult runBrowserFlow(OidcCallbackContext callbackContext, Duration timeout) throws Exception {
        // The provider id selects how the authorization and token endpoint URLs are built from the
        // issuer; an unset oidcProvider means KeyCloak, as in the auth model.
        String providerId = firstNonEmpty(connectionInfo.getProviderProperty("oidcProvider"), "KeyCloak");
        OIDCProvider provider = OIDCProviders.getProvider(providerId);

        // Both resolvers throw when nothing is configured, and they run before the listener
        // starts, so no port is held for a login that cannot begin.
        String issuer = resolveIssuer(callbackContext);
        String clientId = resolveClientId(callbackContext);
        String audience = connectionInfo.getProviderProperty("oidcAudience");
        List<String> scopes = resolveScopes(callbackContext);

        // PKCE verifier/challenge pair and anti-forgery state
        String codeVerifier = randomUrlSafe(64);
        // The verifier is 64 random bytes (86 URL-safe characters) and stays local until
        // exchangeCode sends it; only its SHA-256 challenge appears in the browser URL. The state
        // is 32 bytes (43 characters).
        String codeChallenge = toCodeChallenge(codeVerifier);
        String state = randomUrlSafe(32);
        int callbackPort = resolveCallbackPort();
        // The same redirect URI must appear in the authorization request and in the code exchange,
        // so it is built once here and passed to both.
        String redirectUri = "http://localhost:" + callbackPort + CALLBACK_PATH;

        // Binds only on localhost at the resolved port; if another process holds that port, create
        // throws and onRequest reports the failure.
        HttpServer callbackServer = HttpServer.create(new InetSocketAddress("localhost", callbackPort), 0);
        // The first callback request settles this future; later requests cannot change the result.
        CompletableFuture<Map<String, String>> callbackResult = new CompletableFuture<>();
        callbackServer.createContext(CALLBACK_PATH, exchange -> handleCallback(exchange, state, callbackResult));
        callbackServer.setExecutor(Executors.newCachedThreadPool());
        callbackServer.start();

        try {
            String authUrl = buildAuthorizationUrl(
                provider,
                issuer,
                clientId,
                redirectUri,
                state,
                codeChallenge,
                scopes,
                audience
            );
            openBrowser(authUrl);

            // Blocks for up to the timeout; a TimeoutException, or the state-mismatch error
            // wrapped in an ExecutionException, propagates to onRequest.
            Map<String, String> callbackData = callbackResult.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            String code = callbackData.get("code");
            // A callback with a valid state but no code, such as an error redirect that carries
            // only error and state, ends here.
            if (CommonUtils.isEmpty(code)) {
                throw new DBException("OIDC callback did not contain authorization code");
            }

            return exchangeCode(provider, issuer, clientId, redirectUri, code, codeVerifier, audience);
        } finally {
            // Runs in every case, so the port is freed even after a timeout or a failed exchange.
            callbackServer.stop(0);
        }
    }

    private void handleCallback(
        HttpExchange exchange,
        String expectedState,
        CompletableFuture<Map<String, String>> callbackResult
    ) throws IOException {
        // getRawQuery keeps the percent-escapes, so parseQuery splits on & before decoding; an
        // encoded & inside a value therefore cannot split it.
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        // The state must equal the one sent in the authorization URL; a missing state gives null
        // and fails the comparison.
        boolean stateValid = Objects.equals(expectedState, params.get("state"));
        if (!stateValid) {
            callbackResult.completeExceptionally(new DBException("OIDC state mismatch in callback"));
            writeHtmlResponse(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "OIDC authentication failed: invalid state");
            return;
        }
        // The future is completed before the response is written, so the waiting flow continues
        // even if writing to the browser fails.
        callbackResult.complete(params);
        writeHtmlResponse(exchange, HttpURLConnection.HTTP_OK, "Authentication succeeded. You can close this tab.");
    }

    private OidcCallbackResult exchangeCode(
        OIDCProvider provider,
        String issuer,
        String clientId,
        String redirectUri,
        String code,
        String codeVerifier,
        String audience
    ) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        // Authorization-code grant with no client secret in the form; the PKCE verifier ties this
        // exchange to the login that sent the matching challenge.
        form.put("grant_type", "authorization_code");
        form.put("client_id", clientId);
        form.put("code", code);
        form.put("redirect_uri", redirectUri);
        form.put("code_verifier", codeVerifier);
        // The audience is sent only when configured, matching the authorization request.
        if (!CommonUtils.isEmpty(audience)) {
            form.put("audience", audience);
        }
        return requestToken(provider.buildTokenEndpoint(issuer), form);
    }

    private OidcCallbackResult requestTokensByRefresh(String token) {
        try {
            String providerId = firstNonEmpty(connectionInfo.getProviderProperty("oidcProvider"), "KeyCloak");
            String issuer = connectionInfo.getProviderProperty("oidcIssuer");
            String clientId = connectionInfo.getProviderProperty("oidcClientId");
            // Without both an issuer and a client id no endpoint or grant can be built, so the
            // refresh is skipped. Unlike the browser flow, only connection properties are read
            // here, not the driver's IdP info.
            if (CommonUtils.isEmpty(issuer) || CommonUtils.isEmpty(clientId)) {
                return null;
            }
            Map<String, String> form = new LinkedHashMap<>();
            form.put("grant_type", "refresh_token");
            form.put("client_id", clientId);
            form.put("refresh_token", token);
            OIDCProvider provider = OIDCProviders.getProvider(providerId);
            return requestToken(provider.buildTokenEndpoint(issuer), form);
        } catch (Exception e) {
            // Logged at debug level because a failed refresh is an expected case that the browser
            // flow handles.
            log.debug("Unable to refresh OIDC token, browser flow will be used", e);
            return null;
        }
    }

    private OidcCallbackResult requestToken(String tokenEndpoint, Map<String, String> formData) throws Exception {
        HttpRequest tokenRequest = HttpRequest.newBuilder()
            .uri(URI.create(tokenEndpoint))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(urlEncodeForm(formData)))
            .build();

        HttpResponse<String> tokenResponse = httpClient.send(tokenRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any non-2xx status is an error, and the response body goes into the message.
        if (tokenResponse.statusCode() < 200 || tokenResponse.statusCode() >= 300) {
            throw new DBException("OIDC token endpoint returned status " + tokenResponse.statusCode() + ": " + tokenResponse.body());
        }

        JsonObject tokenJson = JsonParser.parseString(tokenResponse.body()).getAsJsonObject();
        // If access_token is absent, get returns null and getAsString throws a
        // NullPointerException, which ends this grant.
        String accessToken = tokenJson.get("access_token").getAsString();
        // A missing or JSON-null refresh_token yields null, which onRequest then stores, clearing
        // any earlier token.
        String tokenRefresh = tokenJson.has("refresh_token") && !tokenJson.get("refresh_token").isJsonNull()
            ? tokenJson.get("refresh_token").getAsString()
            : null;
        // The lifetime defaults to 300 seconds when expires_in is absent; e.g. expires_in 3600
        // gives a one-hour Duration.
        long expiresIn = tokenJson.has("expires_in") ? tokenJson.get("expires_in").getAsLong() : 300;
        return new OidcCallbackResult(accessToken, Duration.ofSeconds(expiresIn), tokenRefresh);
    }

    private static void writeHtmlResponse(HttpExchange exchange, int statusCode, String body) throws IOException {
        // The length sent in the headers is the UTF-8 byte count of the full HTML, not its
        // character count.
        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(statusCode, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String buildAuthorizationUrl(
        OIDCProvider provider,
        String issuer,
        String clientId,
        String redirectUri,
        String state,
        String codeChallenge,
        List<String> scopes,
        String audience
    ) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("client_id", clientId);
        params.put("response_type", "code");
        // Scopes are joined with single spaces; e.g. [openid, profile, email] gives "openid
        // profile email", which is encoded as openid+profile+email.
        params.put("scope", String.join(" ", scopes));
        params.put("redirect_uri", redirectUri);
        params.put("state", state);
        params.put("code_challenge", codeChallenge);
        // S256 tells the provider that the challenge is the SHA-256 of the verifier, as computed
        // in toCodeChallenge.
        params.put("code_challenge_method", "S256");
        if (!CommonUtils.isEmpty(audience)) {
            params.put("audience", audience);
        }
        return provider.buildAuthorizationEndpoint(issuer) + "?" + urlEncodeForm(params);
    }

    /**
     * Encodes keys and values with UTF-8 form encoding in map insertion order, joined by &; a null
     * value becomes an empty string, e.g. {a="x y", b=null} gives a=x+y&b=.
     */
    private static String urlEncodeForm(Map<String, String> formValues) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : formValues.entrySet()) {
            if (!sb.isEmpty()) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            sb.append('=');
            sb.append(URLEncoder.encode(CommonUtils.notEmpty(entry.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Pairs without '=' or with an empty key are dropped, and a repeated key keeps its last value;
     * e.g. "code=a&x&=v&code=b" gives {code=b}.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (CommonUtils.isEmpty(query)) {
            return result;
        }
        for (String pair : query.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                String key = decodeUrl(pair.substring(0, idx));
                String value = decodeUrl(pair.substring(idx + 1));
                result.put(key, value);
            }
        }
        return result;
    }

    private static String decodeUrl(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String randomUrlSafe(int bytesLength) {
        byte[] bytes = new byte[bytesLength];
        // Uses a fresh SecureRandom on each call; the bytes are Base64url-encoded without padding,
        // about four characters for every three bytes.
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String toCodeChallenge(String verifier) throws DBException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // ASCII is enough because the verifier is Base64url text; the 32-byte hash makes a
            // 43-character challenge.
            byte[] hash = digest.digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new DBException("SHA-256 is not available", e);
        }
    }

    private static void openBrowser(String uri) throws DBException {
        // When no desktop browser can be launched, for example in a headless environment, the flow
        // fails at once instead of waiting out the timeout.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(URI.create(uri));
            } catch (Exception e) {
                throw new DBException("Unable to open browser for OIDC login", e);
            }
            return;
        }
        throw new DBException("Desktop browser launch is not supported in this environment");
    }

    /**
     * An issuer from the server's IdP info wins over the configured one; an empty result is an
     * error, since both endpoint URLs are built from it.
     */
    private String resolveIssuer(OidcCallbackContext callbackContext) throws DBException {
        IdpInfo idpInfo = callbackContext.getIdpInfo();
        String issuer = idpInfo == null ? null : idpInfo.getIssuer();
        issuer = firstNonEmpty(issuer, connectionInfo.getProviderProperty("oidcIssuer"));
        if (CommonUtils.isEmpty(issuer)) {
            throw new DBException("OIDC issuer is not configured");
        }
        return issuer;
    }

    private String resolveClientId(OidcCallbackContext callbackContext) throws DBException {
        IdpInfo idpInfo = callbackContext.getIdpInfo();
        String clientId = idpInfo == null ? null : idpInfo.getClientId();
        clientId = firstNonEmpty(clientId, connectionInfo.getProviderProperty("oidcClientId"));
        if (CommonUtils.isEmpty(clientId)) {
            throw new DBException("OIDC client id is not configured");
        }
        return clientId;
    }

    /**
     * Scopes requested by the server replace the configured ones entirely; the two lists are not
     * merged.
     */
    private List<String> resolveScopes(OidcCallbackContext callbackContext) {
        IdpInfo idpInfo = callbackContext.getIdpInfo();
        if (idpInfo != null && !CommonUtils.isEmpty(idpInfo.getRequestScopes())) {
            return idpInfo.getRequestScopes();
        }
        String configuredScopes = firstNonEmpty(connectionInfo.getProviderProperty("oidcScopes"), "openid profile email");
        // The string is trimmed and then split on runs of whitespace; e.g. " openid  email " gives
        // [openid, email].
        return List.of(configuredScopes.trim().split("\\s+"));
    }

    /**
     * Never returns null: an empty primary with a null fallback gives an empty string, unlike
     * getOrDefault in the auth model.
     */
    private static String firstNonEmpty(String primary, String fallback) {
        return CommonUtils.isEmpty(primary) ? CommonUtils.notEmpty(fallback) : primary;
    }

    /**
     * An unset property means 27097; text that is not a number, or a number outside 1..65535, is
     * an error, e.g. "abc" or "0" both fail.
     */
    private int resolveCallbackPort() throws DBException {
        String callbackPort = connectionInfo.getProviderProperty("oidcCallbackPort");
        if (CommonUtils.isEmpty(callbackPort)) {
            return DEFAULT_CALLBACK_PORT;
        }
        try {
            int parsed = Integer.parseInt(callbackPort);
            if (parsed < 1 || parsed > 65535) {
                throw new DBException("OIDC callback port is out of valid range: " + parsed);
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new DBException("OIDC callback port is not a valid integer: " + callbackPort, e);
        }
    }
}
