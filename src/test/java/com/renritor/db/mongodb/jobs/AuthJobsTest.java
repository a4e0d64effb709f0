package com.renritor.db.mongodb.jobs;

import com.mongodb.MongoClientSettings;
import com.mongodb.ConnectionString;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.renritor.db.mongodb.auth.oidc.MGOIDCAuthHumanCallback;
import com.renritor.db.mongodb.model.MGDataSource;
import example.ExampleHost;
import standin.SignInStandIn;
import standin.StandInServer;

import java.time.Duration;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Sign-in and DocumentDB users against a stand-in server with users and a sign-in stand-in. */
class AuthJobsTest extends JobsBase {

    private static final String WHO = "db.runCommand({connectionStatus: 1}).authInfo.authenticatedUsers[0].user";
    private static StandInServer server;
    private static SignInStandIn signIn;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        signIn = new SignInStandIn("test", "mongo", "s3cret", "alice");
        signIn.start(0);
        server = new StandInServer().addUser("admin", "root", "rootpw", "root").addUser("shop", "bob", "bobpw", "readWrite")
            .addUser("shop", "eve", "p@ss/w:rd", "readWrite")
            .addUser("$external", "alice", null).enableOidc(signIn.getPublicKey(), signIn.getIssuer(), "mongo");
        port = server.start(0);
        try (MongoClient raw = MongoClients.create("mongodb://root:rootpw@127.0.0.1:" + port + "/?serverSelectionTimeoutMS=2000")) {
            raw.getDatabase("shop").getCollection("items").insertOne(new Document("_id", 1));
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
        signIn.stop();
    }

    /** Connects, and returns who the server says signed in, or the error of a refused query. */
    private static String signIn(String... args) throws Exception {
        MGDataSource ds = open(port, args);
        try {
            return ExampleHost.run(ds, "print(" + WHO + ")");
        } finally {
            close(ds);
        }
    }

    @Test
    void authenticate() throws Exception {
        for (String mechanism : List.of("SCRAM-SHA-256", "SCRAM-SHA-1", "PLAIN")) {
            assertEquals("bob\nDone", signIn("--db", "shop", "--user", "bob", "--password", "bobpw", "-P", "authMechanism=" + mechanism), mechanism);
        }
        assertEquals("root\nDone", signIn("--db", "shop", "--user", "root", "--password", "rootpw", "-P", "authMechanism=SCRAM-SHA-256", "-P", "authSource=admin"));
        // A URL connection keeps the URL's database when the password holds URL characters
        assertEquals("eve\nDone", signIn("--url", "mongodb://127.0.0.1:" + port + "/shop", "--user", "eve", "--password", "p@ss/w:rd",
            "-P", "authMechanism=SCRAM-SHA-256", "-P", "authSource=shop"));
        // The DocumentDB model signs in with SCRAM-SHA-1, the FerretDB one with SCRAM-SHA-256, against the connection's database
        assertEquals("bob\nDone", signIn("--provider", "documentdb", "--tls", "off", "--db", "shop", "--user", "bob", "--password", "bobpw"));
        assertEquals("bob\nDone", signIn("--provider", "ferretdb", "--db", "shop", "--user", "bob", "--password", "bobpw"));
        // Without credentials (mechanism NONE) nothing is sent, so the server refuses the query
        assertTrue(causes(assertThrows(Exception.class, () -> signIn("--db", "shop", "--user", "bob", "--password", "bobpw"))).contains("requires authentication"));
        // A wrong password is refused at sign-in
        assertTrue(causes(assertThrows(Exception.class, () -> open(port, "--db", "shop", "--user", "bob", "--password", "nope",
            "-P", "authMechanism=SCRAM-SHA-256"))).contains("Exception authenticating"));
        // OIDC machine flow: the plug-in gets a client-credentials token from the sign-in stand-in
        assertEquals("alice\nDone", signIn("--db", "shop", "--auth", "oidc", "--user", "alice", "-P", "oidcHumanCallback=false",
            "-P", "oidcIssuer=" + signIn.getIssuer(), "-P", "oidcClientId=mongo", "-P", "oidcClientSecret=s3cret"));
        // Saving the connection keeps the client secret with the credentials, not in the plain provider properties
        var saved = ExampleHost.configure(args(port, "--auth", "oidc", "--user", "alice", "-P", "oidcClientSecret=s3cret")).getConnectionConfiguration();
        assertNull(saved.getProviderProperty("oidcClientSecret"));
        assertEquals("s3cret", saved.getAuthProperty("oidcClientSecret"));
    }

    @Test
    void oidcHumanFlowRefreshPath() throws Exception {
        var cfg = ExampleHost.configure(args(port, "--auth", "oidc", "--user", "alice", "-P", "oidcIssuer=" + signIn.getIssuer(),
            "-P", "oidcClientId=mongo")).getConnectionConfiguration();
        MGOIDCAuthHumanCallback callback = new MGOIDCAuthHumanCallback(cfg);
        String first = signIn.newRefreshToken("openid");
        MongoCredential.OidcCallbackResult result = callback.onRequest(context(first));
        assertNotNull(result.getRefreshToken());
        assertNotEquals(first, result.getRefreshToken());
        // The server accepts the access token for alice
        MongoCredential credential = MongoCredential.createOidcCredential("alice")
            .withMechanismProperty(MongoCredential.OIDC_CALLBACK_KEY, (MongoCredential.OidcCallback) c -> new MongoCredential.OidcCallbackResult(result.getAccessToken()));
        try (MongoClient client = MongoClients.create(MongoClientSettings.builder().credential(credential)
            .applyConnectionString(new ConnectionString("mongodb://127.0.0.1:" + port + "/?serverSelectionTimeoutMS=2000")).build())) {
            Document status = client.getDatabase("shop").runCommand(new Document("connectionStatus", 1));
            assertEquals("alice", status.get("authInfo", Document.class).getList("authenticatedUsers", Document.class).get(0).getString("user"));
        }
        // With no token from the driver the callback refreshes with the rotated token it kept
        assertNotEquals(result.getAccessToken(), callback.onRequest(context(null)).getAccessToken());
    }

    private static MongoCredential.OidcCallbackContext context(String refreshToken) {
        return new MongoCredential.OidcCallbackContext() {
            public String getUserName() {
                return "alice";
            }

            public Duration getTimeout() {
                return Duration.ofSeconds(5);
            }

            public int getVersion() {
                return 1;
            }

            public MongoCredential.IdpInfo getIdpInfo() {
                return null;
            }

            public String getRefreshToken() {
                return refreshToken;
            }
        };
    }

    @Test
    void documentDBUsersCreateAndUpdate() throws Exception {
        MGDataSource ds = open(port, "--provider", "documentdb", "--tls", "off", "--db", "shop", "-P", "authSource=admin", "--user", "root", "--password", "rootpw");
        try {
            assertEquals("Saved [create carol]", ok(ds, "createuser carol pw1 readWrite@shop"));
            assertTrue(ok(ds, "refresh").startsWith("Refreshed"));
            assertTrue(ok(ds, "users").lines().toList().contains("carol roles: readWrite@shop"));
            assertEquals("carol\nDone", carol("pw1"));
            assertEquals("Saved [update carol]", ok(ds, "updateuser carol password=pw2 roles=read@shop"));
            assertEquals("carol\nDone", carol("pw2"));
            assertTrue(causes(assertThrows(Exception.class, () -> carol("pw1"))).contains("Exception authenticating"));
            ok(ds, "refresh");
            assertTrue(ok(ds, "users").lines().toList().contains("carol roles: read@shop"));
        } finally {
            close(ds);
        }
    }

    private static String carol(String password) throws Exception {
        return signIn("--provider", "documentdb", "--tls", "off", "--db", "shop", "-P", "authSource=admin", "--user", "carol", "--password", password);
    }
}
