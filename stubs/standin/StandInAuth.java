/* Stand-in for a MongoDB server's users and sign-in (not a real one): the user commands and the PLAIN, SCRAM and MONGODB-OIDC conversations the stand-in server answers. */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.ErrorCode;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class StandInAuth {
    static final String SHA1 = "SCRAM-SHA-1", SHA256 = "SCRAM-SHA-256", PLAIN = "PLAIN", OIDC = "MONGODB-OIDC", EXTERNAL = "$external";

    record Scram(byte[] salt, int iterations, byte[] storedKey, byte[] serverKey) {
    }

    record User(String name, String db, List<Document> roles, Map<String, Scram> credentials) {
    }

    record Login(String user, String db, long expiresAt) {
    }

    /** One SASL conversation on a connection: the mechanism, the database, and what the steps so far left. */
    private static final class Conversation {
        final String mechanism, db;
        final boolean skipEmptyExchange;
        int step;
        User user;
        String principal, nonce, authMessage;
        Login login;

        Conversation(String mechanism, String db, boolean skipEmptyExchange) {
            this.mechanism = mechanism;
            this.db = db;
            this.skipEmptyExchange = skipEmptyExchange;
        }
    }

    private final Map<String, Map<String, User>> users = new ConcurrentHashMap<>();
    private final Map<Channel, Login> logins = new ConcurrentHashMap<>();
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile PublicKey oidcKey;
    private volatile String oidcIssuer, oidcClientId;
    /** Set when the server is started with users (not by createUser): from then on every connection must sign in. */
    volatile boolean required;

    void enableOidc(PublicKey key, String issuer, String clientId) {
        oidcKey = key;
        oidcIssuer = issuer;
        oidcClientId = clientId;
        required = true;
    }

    void addUser(String db, String name, String password, List<?> roles) {
        users.computeIfAbsent(db, k -> new ConcurrentHashMap<>()).put(name, new User(name, db, roles(db, roles), credentials(name, password)));
    }

    /** The SCRAM keys kept for a password, as a server keeps them (no password is stored). */
    private Map<String, Scram> credentials(String name, String password) {
        Map<String, Scram> credentials = new TreeMap<>();
        for (String mechanism : password == null ? List.<String>of() : List.of(SHA1, SHA256)) {
            byte[] salt = new byte[mechanism.equals(SHA1) ? 16 : 28];
            random.nextBytes(salt);
            int iterations = mechanism.equals(SHA1) ? 10000 : 15000;
            byte[] salted = saltedPassword(mechanism, name, password, salt, iterations);
            credentials.put(mechanism, new Scram(salt, iterations, hash(mechanism, hmac(mechanism, salted, "Client Key")),
                hmac(mechanism, salted, "Server Key")));
        }
        return credentials;
    }

    private static List<Document> roles(String db, List<?> roles) {
        List<Document> docs = new ArrayList<>();
        for (Object role : roles) {
            docs.add(role instanceof Document d ? new Document("role", d.get("role")).append("db", d.getOrDefault("db", db))
                : new Document("role", String.valueOf(role)).append("db", db));
        }
        return docs;
    }

    /** Throws Unauthorized when users exist and the connection has not signed in, and asks for a new sign-in when its token expired. */
    void check(Channel channel, String command) {
        if (!required) {
            return;
        }
        Login login = logins.get(channel);
        if (login == null) {
            throw new MongoServerError(13, "Unauthorized", "Command " + command + " requires authentication");
        }
        if (login.expiresAt() < System.currentTimeMillis()) {
            throw new MongoServerError(391, "ReauthenticationRequired", "Access token for " + login.user() + " has expired");
        }
    }

    Login login(Channel channel) {
        return logins.get(channel);
    }

    /** connectionStatus: who signed in on this connection, with that user's roles. */
    Document authInfo(Channel channel) {
        Login login = logins.get(channel);
        User user = login == null ? null : users.getOrDefault(login.db(), Map.of()).get(login.user());
        return new Document("authenticatedUsers", login == null ? List.of() : List.of(new Document("user", login.user()).append("db", login.db())))
            .append("authenticatedUserRoles", user == null ? List.of() : user.roles());
    }

    void close(Channel channel) {
        logins.remove(channel);
        conversations.remove(channel);
    }

    /** The mechanisms a hello with saslSupportedMechs "db.user" learns for that user, or null when there is none. */
    List<String> mechanisms(Object dbUser) {
        if (!(dbUser instanceof String s) || s.indexOf('.') < 0) {
            return null;
        }
        User user = users.getOrDefault(s.substring(0, s.indexOf('.')), Map.of()).get(s.substring(s.indexOf('.') + 1));
        return user == null ? null : new ArrayList<>(user.credentials().keySet());
    }

    // ---- user commands

    Document userCommand(String db, String name, Document q) {
        Map<String, User> dbUsers = users.computeIfAbsent(db, k -> new ConcurrentHashMap<>());
        switch (name) {
            // usersInfo ignores the value it is given and lists every user of the database, while
            // a real server narrows the list to the user or users named.
            case "usersinfo" -> {
                List<Document> docs = dbUsers.values().stream().sorted(Comparator.comparing(User::name))
                    .map(u -> new Document("_id", u.db() + "." + u.name()).append("user", u.name()).append("db", u.db())
                        .append("roles", u.roles()).append("mechanisms", new ArrayList<>(u.credentials().keySet())))
                    .toList();
                return new Document("users", docs).append("ok", 1.0);
            }
            case "createuser" -> {
                String user = (String) q.get("createUser");
                if (dbUsers.containsKey(user)) {
                    throw new MongoServerError(51003, "Location51003", "User \"" + user + "@" + db + "\" already exists");
                }
                // Roles are kept as given without checking that they exist, and any mechanisms
                // field is ignored, so a password always yields both SCRAM mechanisms; a real
                // server rejects unknown roles and honours mechanisms.
                if (!(q.get("roles") instanceof List<?> roles)) {
                    throw new MongoServerError(ErrorCode.BadValue, "\"createUser\" command requires a \"roles\" array");
                }
                if (q.get("pwd") == null && !EXTERNAL.equals(db)) {
                    throw new MongoServerError(ErrorCode.BadValue, "Must provide a 'pwd' field for all user documents, except those with '$external' as the user's source db");
                }
                addUser(db, user, (String) q.get("pwd"), roles);
            }
            default -> {
                User user = existing(dbUsers, (String) q.get("updateUser"), db);
                if (!q.containsKey("pwd") && !q.containsKey("roles")) {
                    throw new MongoServerError(ErrorCode.BadValue, "Must specify at least one field to update in updateUser");
                }
                dbUsers.put(user.name(), new User(user.name(), db, q.get("roles") instanceof List<?> roles ? roles(db, roles) : user.roles(),
                    q.get("pwd") != null ? credentials(user.name(), (String) q.get("pwd")) : user.credentials()));
            }
        }
        return new Document("ok", 1.0);
    }

    private static User existing(Map<String, User> dbUsers, String name, String db) {
        User user = name == null ? null : dbUsers.get(name);
        if (user == null) {
            throw new MongoServerError(11, "UserNotFound", "Could not find user \"" + name + "\" for db \"" + db + "\"");
        }
        return user;
    }

    // ---- SASL conversations

    Document sasl(Channel channel, String db, String name, Document q) {
        Conversation conv;
        if (name.equals("saslstart")) {
            boolean skip = q.get("options") instanceof Document o && Boolean.TRUE.equals(o.get("skipEmptyExchange"));
            conv = new Conversation(String.valueOf(q.get("mechanism")), db, skip);
            conversations.put(channel, conv);
        } else {
            conv = conversations.get(channel);
            if (conv == null) {
                throw new MongoServerError(17, "ProtocolError", "No SASL session state found");
            }
        }
        byte[] payload = q.get("payload") instanceof BinData b ? b.getData() : q.get("payload") instanceof byte[] b ? b : new byte[0];
        byte[] reply;
        try {
            reply = switch (conv.mechanism) {
                case PLAIN -> plain(conv, payload);
                case SHA1, SHA256 -> scram(conv, payload);
                case OIDC -> oidc(conv, payload);
                default -> throw new MongoServerError(334, "MechanismUnavailable",
                    "Received authentication for mechanism " + conv.mechanism + " which is not enabled");
            };
        } catch (MongoServerError e) {
            conversations.remove(channel);
            throw e;
        } catch (Exception e) {
            conversations.remove(channel);
            throw failed();
        }
        boolean done = conv.login != null && (conv.step > 2 || conv.skipEmptyExchange || !conv.mechanism.startsWith("SCRAM"));
        if (conv.login != null) {
            logins.put(channel, conv.login);
        }
        if (done) {
            conversations.remove(channel);
        }
        return new Document("conversationId", 1).append("done", done).append("payload", new BinData(reply)).append("ok", 1.0);
    }

    private static MongoServerError failed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private User user(String db, String name) {
        User user = users.getOrDefault(db, Map.of()).get(name);
        if (user == null) {
            throw failed();
        }
        return user;
    }

    /** PLAIN: authzid NUL authcid NUL password, checked against the user's SCRAM-SHA-256 key. */
    private byte[] plain(Conversation conv, byte[] payload) {
        // A real server accepts PLAIN only for users on $external, checked against an LDAP
        // service; here a user of the conversation's own database signs in against its stored
        // SCRAM-SHA-256 key, and the authzid is ignored.
        String[] parts = new String(payload, StandardCharsets.UTF_8).split("\0", -1);
        User user = user(conv.db, parts[1]);
        Scram scram = user.credentials().get(SHA256);
        if (scram == null || !MessageDigest.isEqual(scram.storedKey(),
            hash(SHA256, hmac(SHA256, saltedPassword(SHA256, user.name(), parts[2], scram.salt(), scram.iterations()), "Client Key")))) {
            throw failed();
        }
        conv.login = new Login(user.name(), user.db(), Long.MAX_VALUE);
        return new byte[0];
    }

    /** SCRAM (RFC 5802): client-first, server-first, client-final with the proof, server-final with the signature. */
    private byte[] scram(Conversation conv, byte[] payload) {
        String message = new String(payload, StandardCharsets.UTF_8);
        String mech = conv.mechanism;
        switch (conv.step++) {
            case 0 -> {
                if (!message.startsWith("n,")) {
                    throw failed();
                }
                String bare = message.substring(message.indexOf(',', 2) + 1);
                Map<String, String> attrs = attributes(bare);
                conv.user = user(conv.db, attrs.get("n").replace("=2C", ",").replace("=3D", "="));
                Scram scram = conv.user.credentials().get(mech);
                if (scram == null) {
                    throw failed();
                }
                byte[] serverNonce = new byte[24];
                random.nextBytes(serverNonce);
                conv.nonce = attrs.get("r") + Base64.getEncoder().encodeToString(serverNonce);
                String serverFirst = "r=" + conv.nonce + ",s=" + Base64.getEncoder().encodeToString(scram.salt()) + ",i=" + scram.iterations();
                conv.authMessage = bare + "," + serverFirst;
                return serverFirst.getBytes(StandardCharsets.UTF_8);
            }
            case 1 -> {
                Map<String, String> attrs = attributes(message);
                String withoutProof = message.substring(0, message.lastIndexOf(",p="));
                if (!conv.nonce.equals(attrs.get("r")) || !"biws".equals(attrs.get("c"))) {
                    throw failed();
                }
                Scram scram = conv.user.credentials().get(mech);
                String authMessage = conv.authMessage + "," + withoutProof;
                byte[] signature = hmac(mech, scram.storedKey(), authMessage);
                byte[] clientKey = Base64.getDecoder().decode(attrs.get("p"));
                for (int i = 0; i < clientKey.length; i++) {
                    clientKey[i] ^= signature[i % signature.length];
                }
                if (!MessageDigest.isEqual(scram.storedKey(), hash(mech, clientKey))) {
                    throw failed();
                }
                conv.login = new Login(conv.user.name(), conv.user.db(), Long.MAX_VALUE);
                return ("v=" + Base64.getEncoder().encodeToString(hmac(mech, scram.serverKey(), authMessage))).getBytes(StandardCharsets.UTF_8);
            }
            default -> {
                if (conv.login == null) {
                    throw failed();
                }
                return new byte[0];
            }
        }
    }

    private static Map<String, String> attributes(String message) {
        Map<String, String> attrs = new TreeMap<>();
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(1) == '=') {
                attrs.put(part.substring(0, 1), part.substring(2));
            }
        }
        return attrs;
    }

    /** MONGODB-OIDC: {n} asks for the identity provider's details; {jwt} signs in with a token the sign-in stand-in signed. */
    private byte[] oidc(Conversation conv, byte[] payload) throws Exception {
        if (oidcIssuer == null || !EXTERNAL.equals(conv.db)) {
            throw failed();
        }
        BsonDocument doc = payload.length == 0 ? new BsonDocument() : new RawBsonDocument(payload);
        if (!doc.containsKey("jwt")) {
            conv.principal = doc.containsKey("n") ? doc.getString("n").getValue() : null;
            BsonDocument idp = new BsonDocument("issuer", new BsonString(oidcIssuer));
            if (oidcClientId != null) {
                idp.append("clientId", new BsonString(oidcClientId));
            }
            org.bson.ByteBuf buf = new RawBsonDocument(idp, new BsonDocumentCodec()).getByteBuffer();
            byte[] out = new byte[buf.remaining()];
            buf.get(out);
            return out;
        }
        String[] parts = doc.getString("jwt").getValue().split("\\.");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(oidcKey());
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            throw failed();
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        long expiresAt = claims.get("exp").getAsLong() * 1000;
        String subject = claims.get("sub").getAsString();
        JsonElement aud = claims.get("aud");
        // The audience is compared with the client id, whereas a real server compares it with the
        // audience configured for the identity provider.
        boolean audienceOk = oidcClientId == null || (aud != null && (aud.isJsonArray()
            ? aud.getAsJsonArray().asList().stream().anyMatch(a -> oidcClientId.equals(a.getAsString())) : oidcClientId.equals(aud.getAsString())));
        if (expiresAt <= System.currentTimeMillis() || !oidcIssuer.equals(claims.get("iss").getAsString()) || !audienceOk
            || (conv.principal != null && !conv.principal.equals(subject))) {
            throw failed();
        }
        // A real server's OIDC sign-in needs no user document when roles come from the token's
        // claim; here the token's sub must name a user created on $external, whose roles then
        // apply.
        conv.login = new Login(user(EXTERNAL, subject).name(), EXTERNAL, expiresAt);
        return new byte[0];
    }

    /** The key the tokens are checked with: the one given, else the first key the issuer publishes at its certs endpoint. */
    private PublicKey oidcKey() throws Exception {
        // A real server finds the key set through the issuer's discovery document and picks a key
        // by the token's kid; here the certs path is fixed, and the first key is taken and kept
        // for every later token.
        if (oidcKey == null) {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(oidcIssuer + "/protocol/openid-connect/certs")).build(), HttpResponse.BodyHandlers.ofString());
            JsonObject jwk = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("keys").get(0).getAsJsonObject();
            oidcKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getUrlDecoder().decode(jwk.get("n").getAsString())),
                new BigInteger(1, Base64.getUrlDecoder().decode(jwk.get("e").getAsString()))));
        }
        return oidcKey;
    }

    // ---- SCRAM primitives (SCRAM-SHA-1 takes the MongoDB password digest as its password)

    private static String alg(String mechanism) {
        return mechanism.equals(SHA1) ? "SHA1" : "SHA256";
    }

    private static byte[] saltedPassword(String mechanism, String user, String password, byte[] salt, int iterations) {
        try {
            String secret = mechanism.equals(SHA1)
                ? HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)))
                : Normalizer.normalize(password, Normalizer.Form.NFKC);
            return SecretKeyFactory.getInstance("PBKDF2WithHmac" + alg(mechanism))
                .generateSecret(new PBEKeySpec(secret.toCharArray(), salt, iterations, mechanism.equals(SHA1) ? 160 : 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String mechanism, byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance("Hmac" + alg(mechanism));
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hash(String mechanism, byte[] data) {
        try {
            return MessageDigest.getInstance(mechanism.equals(SHA1) ? "SHA-1" : "SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
