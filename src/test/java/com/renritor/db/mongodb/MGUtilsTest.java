/*
 * Tests MGUtils URL handling and credential building. The URL checks cover validation, host and
 * database extraction, and how transformURL puts a credential's user, password and mechanism into
 * a connection string. The credential checks cover how getMongoCredential picks the mechanism,
 * source, user and password from provider properties, connection fields and a stored token, and
 * which OIDC callback each OIDC mechanism carries.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.auth.oidc.MGOIDCAuthHumanCallback;
import com.renritor.db.mongodb.auth.oidc.MGOIDCAuthMachineCallback;
import com.mongodb.ConnectionString;
import com.mongodb.MongoCredential;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.runtime.encode.SimpleStringEncrypter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MGUtilsTest {

    /** A configuration with the given provider properties (name, value pairs); no data source is needed
     * as long as a mechanism is given. */
    private static DBPConnectionConfiguration config(String user, String password, String... props) {
        DBPConnectionConfiguration ci = new DBPConnectionConfiguration();
        ci.setUserName(user);
        ci.setUserPassword(password);
        // Reads props as name, value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < props.length; i += 2) {
            ci.setProviderProperty(props[i], props[i + 1]);
        }
        return ci;
    }

    private static MongoCredential credential(String user, String password, String... props) {
        // Passes a null data source, which works here because every caller supplies an
        // authMechanism property.
        return MGUtils.getMongoCredential(null, config(user, password, props));
    }

    @Test
    void urlPartsAreReadOnlyFromCurrentUrls() {
        assertFalse(MGUtils.isValidURL(null));
        assertFalse(MGUtils.isValidURL(""));
        assertFalse(MGUtils.isValidURL("mongo://h:27017/db"));
        assertTrue(MGUtils.isValidURL("mongodb+srv://cluster.example.com/db"));

        assertArrayEquals(new String[]{"h1"}, MGUtils.getHostnamesFromURL("mongodb://h1"));
        assertNull(MGUtils.getHostnamesFromURL("mongo://h1:1/db"));

        // User info, several hosts and a query string are all skipped; only the path segment after
        // the hosts is returned.
        assertEquals("db", MGUtils.getDatabaseFromURL("mongodb://u:p@h1:1,h2:2/db?authSource=admin"));
        assertEquals("db", MGUtils.getDatabaseFromURL("mongodb://h1:1/db"));
        assertNull(MGUtils.getDatabaseFromURL("mongodb://h1:1"));
        assertNull(MGUtils.getDatabaseFromURL("mongo://h1:1/db"));
    }

    @Test
    void transformedUrlCarriesCredentialAndKeepsDatabase() {
        assertEquals("mongodb://h:1/db", MGUtils.transformURL(null, "mongodb://h:1/db"));

        String url = MGUtils.transformURL(credential("bob", "pw", "authMechanism", "SCRAM-SHA-256"), "mongodb://h:1/db?tls=false");
        // The user and password go before the host. The mechanism is appended with '&' because the
        // URL already has a query. The ConnectionString parse below checks that the pieces land in
        // the right fields.
        assertEquals("mongodb://bob:pw@h:1/db?tls=false&authMechanism=SCRAM-SHA-256", url);
        ConnectionString cs = new ConnectionString(url);
        assertEquals("db", cs.getDatabase());
        assertEquals("bob", cs.getUsername());
        assertArrayEquals("pw".toCharArray(), cs.getPassword());

        // A mechanism already in the URL is kept; a credential without password adds no ':'
        assertEquals("mongodb://bob:pw@h:1/db?authMechanism=PLAIN",
            MGUtils.transformURL(credential("bob", "pw", "authMechanism", "SCRAM-SHA-1"), "mongodb://h:1/db?authMechanism=PLAIN"));
        // The user CN=x is percent-encoded to CN%3Dx. With no query present, the mechanism starts
        // one with '?'.
        assertEquals("mongodb://CN%3Dx@h:1/?authMechanism=MONGODB-X509",
            MGUtils.transformURL(credential("CN=x", null, "authMechanism", "MONGODB-X509"), "mongodb://h:1/"));
    }

    @Test
    void mechanismIsLookedUpInOrderAndMapped() {
        // authMechanism wins over the legacy key, which is used when the first is missing
        assertEquals("PLAIN", credential("u", "p", "authMechanism", "PLAIN", "@dbeaver-mongo-cred-mechanism@", "SCRAM-SHA-256").getMechanism());
        assertEquals("SCRAM-SHA-256", credential("u", "p", "@dbeaver-mongo-cred-mechanism@", "SCRAM-SHA-256").getMechanism());

        // A missing user gives no credential at all, even with a valid mechanism.
        assertNull(credential(null, "p", "authMechanism", "SCRAM-SHA-256"));
        // An unknown mechanism name also gives null rather than an error.
        assertNull(credential("u", "p", "authMechanism", "NO-SUCH"));

        // MONGODB-CR is mapped to SCRAM-SHA-1, while GSSAPI keeps its own name.
        assertEquals("SCRAM-SHA-1", credential("u", "p", "authMechanism", "MONGODB-CR").getMechanism());
        assertEquals("GSSAPI", credential("u", "p", "authMechanism", "GSSAPI").getMechanism());
        MongoCredential x509 = credential("CN=u", "p", "authMechanism", "MONGODB-X509");
        assertEquals("MONGODB-X509", x509.getMechanism());
        // X.509 credentials drop the password even when one is configured.
        assertNull(x509.getPassword());
        // No password gives an empty one, not none
        assertArrayEquals(new char[0], credential("u", null, "authMechanism", "PLAIN").getPassword());
    }

    @Test
    void userSourceAndPasswordPrecedence() throws Exception {
        String[] mech = {"authMechanism", "SCRAM-SHA-256"};
        DBPConnectionConfiguration ci = config("u", "p", mech);
        ci.setDatabaseName("dbname");
        // Source precedence, checked from lowest to highest: the database name, then the legacy
        // @dbeaver-auth-source@ key, then authSource.
        assertEquals("dbname", MGUtils.getMongoCredential(null, ci).getSource());
        ci.setProviderProperty("@dbeaver-auth-source@", "legacy");
        assertEquals("legacy", MGUtils.getMongoCredential(null, ci).getSource());
        ci.setProviderProperty("authSource", "src");
        assertEquals("src", MGUtils.getMongoCredential(null, ci).getSource());

        // The stored token gives user, database and (decrypted) password; an undecryptable one is plain
        ci = config(null, null, mech);
        ci.setProviderProperty("authSource", "src");
        // The stored token is user|database|encrypted password. Its database overrides authSource,
        // which is set to src just above.
        ci.setProviderProperty("@dbeaver-auth@0", "tok|tokdb|" + SimpleStringEncrypter.INSTANCE.encrypt("secret"));
        MongoCredential c = MGUtils.getMongoCredential(null, ci);
        assertEquals("tok", c.getUserName());
        assertEquals("tokdb", c.getSource());
        assertArrayEquals("secret".toCharArray(), c.getPassword());
        ci.setProviderProperty("@dbeaver-auth@0", "tok|tokdb|plain");
        assertArrayEquals("plain".toCharArray(), MGUtils.getMongoCredential(null, ci).getPassword());
        // A token saved with an empty password ends with the separator
        ci.setProviderProperty("@dbeaver-auth@0", "tok|tokdb|");
        assertArrayEquals(new char[0], MGUtils.getMongoCredential(null, ci).getPassword());

        // Non-empty connection user and password override the token's; empty ones do not
        ci.setUserName("");
        ci.setUserPassword("");
        // Empty connection fields leave the token's user in place.
        assertEquals("tok", MGUtils.getMongoCredential(null, ci).getUserName());
        ci.setUserName("u");
        ci.setUserPassword("p");
        c = MGUtils.getMongoCredential(null, ci);
        assertEquals("u", c.getUserName());
        assertArrayEquals("p".toCharArray(), c.getPassword());
        // Overriding the user and password leaves the source taken from the token.
        assertEquals("tokdb", c.getSource());
    }

    @Test
    void oidcMechanismsCarryTheirCallback() {
        MongoCredential machine = credential("u", null, "authMechanism", "OIDC_CALLBACK");
        assertEquals("MONGODB-OIDC", machine.getMechanism());
        assertEquals("u", machine.getUserName());
        // The machine flow sets only OIDC_CALLBACK_KEY, and the human flow below sets only
        // OIDC_HUMAN_CALLBACK_KEY. Both report MONGODB-OIDC as their mechanism.
        assertInstanceOf(MGOIDCAuthMachineCallback.class, machine.getMechanismProperty(MongoCredential.OIDC_CALLBACK_KEY, null));
        assertNull(machine.getMechanismProperty(MongoCredential.OIDC_HUMAN_CALLBACK_KEY, null));

        MongoCredential human = credential("u", null, "authMechanism", "OIDC_HUMAN_CALLBACK");
        assertEquals("MONGODB-OIDC", human.getMechanism());
        assertInstanceOf(MGOIDCAuthHumanCallback.class, human.getMechanismProperty(MongoCredential.OIDC_HUMAN_CALLBACK_KEY, null));
        assertNull(human.getMechanismProperty(MongoCredential.OIDC_CALLBACK_KEY, null));

        // The URL names the callback class of the credential's own flow
        assertTrue(MGUtils.transformURL(machine, "mongodb://h:1/db").endsWith("OIDC_CALLBACK=" + MGOIDCAuthMachineCallback.class.getName()));
        assertTrue(MGUtils.transformURL(human, "mongodb://h:1/db").endsWith("OIDC_HUMAN_CALLBACK=" + MGOIDCAuthHumanCallback.class.getName()));
    }
}
