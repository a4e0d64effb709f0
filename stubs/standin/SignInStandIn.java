/* Stand-in for an OpenID Connect sign-in service (not a real one): the authorization, token and key endpoints the plug-in's OIDC callbacks and the stand-in server use. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One realm with one client (id, optional secret) whose tokens are issued for one user: the
 * authorization endpoint signs that user in at once and redirects back with a code;
 * the token endpoint takes client_credentials, authorization_code (PKCE S256) and refresh_token.
 * Access tokens are RS256 JWTs (iss, sub, aud, azp, exp, iat, scope) signed with a key made at start.
 */
public class SignInStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What a code or a refresh token was issued for. */
    private record Grant(String clientId, String scope, String audience, String redirectUri, String challenge, long expiresAt) {
    }

    private final String realm, clientId, clientSecret, user;
    private final KeyPair keys;
    private final String keyId = token(8);
    private final Map<String, Grant> codes = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
    /** Seconds an access token lasts. */
    private static final long TOKEN_LIFETIME = 300;
    private HttpServer http;

    public SignInStandIn(String realm, String clientId, String clientSecret, String user) throws Exception {
        this.realm = realm;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keys = generator.generateKeyPair();
    }

    /** Listens on 127.0.0.1 at {@code port} (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Only the authorization, token and key endpoints are served under the realm path, whereas
        // a real OpenID Connect provider also publishes a discovery document at the issuer's
        // /.well-known/openid-configuration; that path gets the HTTP server's 404 here.
        http.createContext("/realms/" + realm + "/protocol/openid-connect/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String getIssuer() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/realms/" + realm;
    }

    public PublicKey getPublicKey() {
        return keys.getPublic();
    }

    /** A refresh token for the user, as an earlier browser sign-in would have left. */
    public String newRefreshToken(String scope) {
        String refresh = token(32);
        // Refresh tokens made here never expire, and the refresh grant checks no expiry, whereas a
        // real provider ends refresh tokens with their session or lifetime.
        refreshTokens.put(refresh, new Grant(clientId, scope, null, null, null, Long.MAX_VALUE));
        return refresh;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "auth" -> authorize(exchange, form(exchange.getRequestURI().getRawQuery()));
                case "token" -> {
                    if (!"POST".equals(exchange.getRequestMethod())) {
                        send(exchange, HttpURLConnection.HTTP_BAD_METHOD, error("invalid_request", "POST required"));
                    } else {
                        token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
                case "certs" -> {
                    RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                    JsonObject jwk = new JsonObject();
                    jwk.addProperty("kid", keyId);
                    jwk.addProperty("kty", "RSA");
                    jwk.addProperty("alg", "RS256");
                    jwk.addProperty("use", "sig");
                    jwk.addProperty("n", b64(unsigned(key.getModulus().toByteArray())));
                    jwk.addProperty("e", b64(unsigned(key.getPublicExponent().toByteArray())));
                    JsonArray list = new JsonArray();
                    list.add(jwk);
                    JsonObject body = new JsonObject();
                    body.add("keys", list);
                    send(exchange, HttpURLConnection.HTTP_OK, body);
                }
                default -> send(exchange, HttpURLConnection.HTTP_NOT_FOUND, error("not_found", path));
            }
        } catch (Exception e) {
            send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, error("server_error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** Authorization endpoint: the user is signed in already, so it redirects back at once with a code and the same state. */
    private void authorize(HttpExchange exchange, Map<String, String> q) throws IOException {
        // No sign-in page is shown, and redirect_uri is not matched against registered addresses:
        // any non-empty value is taken and the one configured user is signed in at once, unlike a
        // real provider.
        String redirectUri = q.get("redirect_uri");
        if (!clientId.equals(q.get("client_id")) || redirectUri == null || redirectUri.isEmpty()) {
            send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, error("invalid_request", "unknown client_id or missing redirect_uri"));
            return;
        }
        String challenge = q.get("code_challenge");
        Map<String, String> back = new LinkedHashMap<>();
        if (!"code".equals(q.get("response_type"))) {
            back.put("error", "unsupported_response_type");
        } else if (challenge != null && !"S256".equals(q.get("code_challenge_method"))) {
            back.put("error", "invalid_request");
            back.put("error_description", "code_challenge_method must be S256");
        } else {
            String code = token(32);
            codes.put(code, new Grant(clientId, q.getOrDefault("scope", "openid"), q.get("audience"), redirectUri, challenge,
                System.currentTimeMillis() + 60_000));
            back.put("code", code);
        }
        if (q.get("state") != null) {
            back.put("state", q.get("state"));
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        back.forEach((k, v) -> location.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&'));
        exchange.getResponseHeaders().set("Location", location.substring(0, location.length() - 1));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
    }

    /** Token endpoint: checks the grant and answers with an access token (and a refresh token for the user's own grants). */
    private void token(HttpExchange exchange, Map<String, String> q) throws Exception {
        String secret = q.get("client_secret");
        // A request with no client_secret passes for this client even when a secret is set, so the
        // one client acts as public and confidential at once, whereas a real provider demands the
        // secret of a confidential client.
        if (!clientId.equals(q.get("client_id")) || (secret != null && !secret.equals(clientSecret))) {
            send(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, error("invalid_client", "unknown client or wrong secret"));
            return;
        }
        Grant grant;
        switch (String.valueOf(q.get("grant_type"))) {
            case "client_credentials" -> {
                if (clientSecret == null || secret == null) {
                    send(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, error("unauthorized_client", "client_credentials needs the client secret"));
                    return;
                }
                // The token made for client_credentials still carries the configured user as sub,
                // where a real provider issues it for the client itself.
                grant = new Grant(clientId, q.getOrDefault("scope", "openid"), q.get("audience"), null, null, 0);
            }
            case "authorization_code" -> {
                grant = codes.remove(String.valueOf(q.get("code")));
                String verifier = q.get("code_verifier");
                if (grant == null || grant.expiresAt() < System.currentTimeMillis() || !grant.redirectUri().equals(q.get("redirect_uri"))
                    || (grant.challenge() != null && (verifier == null || !grant.challenge().equals(
                        b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))))))) {
                    send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, error("invalid_grant", "code unknown, expired, or not issued for this redirect_uri and code_verifier"));
                    return;
                }
            }
            case "refresh_token" -> {
                grant = refreshTokens.remove(String.valueOf(q.get("refresh_token")));
                if (grant == null) {
                    send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, error("invalid_grant", "refresh token unknown or used"));
                    return;
                }
            }
            default -> {
                send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, error("unsupported_grant_type", q.get("grant_type")));
                return;
            }
        }
        // The answer holds no id_token even when openid is in the scope, unlike a real OpenID
        // Connect provider answering a code grant.
        JsonObject body = new JsonObject();
        body.addProperty("access_token", jwt(grant));
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", TOKEN_LIFETIME);
        body.addProperty("scope", grant.scope());
        if (grant.redirectUri() != null || "refresh_token".equals(q.get("grant_type"))) {
            String refresh = token(32);
            refreshTokens.put(refresh, grant);
            body.addProperty("refresh_token", refresh);
        }
        send(exchange, HttpURLConnection.HTTP_OK, body);
    }

    private String jwt(Grant grant) throws Exception {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "JWT");
        header.addProperty("kid", keyId);
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", getIssuer());
        claims.addProperty("sub", user);
        claims.addProperty("aud", grant.audience() != null && !grant.audience().isEmpty() ? grant.audience() : grant.clientId());
        claims.addProperty("azp", grant.clientId());
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + TOKEN_LIFETIME);
        claims.addProperty("scope", grant.scope());
        claims.addProperty("jti", token(16));
        String signed = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64(signer.sign());
    }

    private static JsonObject error(String code, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        body.addProperty("error_description", description);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String token(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return b64(random);
    }

    /**
     * {@code java -cp <classpath> standin.SignInStandIn [--port 8180] [--realm test] [--client-id mongodb]
     * [--client-secret secret] [--user alice]}; prints the issuer.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>(Map.of("--port", "8180", "--realm", "test", "--client-id", "mongodb",
            "--client-secret", "secret", "--user", "alice"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!opts.containsKey(args[i])) {
                throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
            opts.put(args[i], args[i + 1]);
        }
        SignInStandIn signIn = new SignInStandIn(opts.get("--realm"), opts.get("--client-id"), opts.get("--client-secret"), opts.get("--user"));
        signIn.start(Integer.parseInt(opts.get("--port")));
        Runtime.getRuntime().addShutdownHook(new Thread(signIn::stop));
        System.out.println("Stand-in sign-in service: issuer " + signIn.getIssuer() + ", client " + opts.get("--client-id")
            + ", user " + opts.get("--user"));
        Thread.currentThread().join();
    }
}
