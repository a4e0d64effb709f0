package com.renritor.db.mongodb.jobs;

import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.db.mongodb.model.MGDataSourceCosmosDB;
import standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** TLS through the mongo_ssl handler, and connecting to CosmosDB, which forces TLS, against a stand-in server serving TLS. */
class TlsJobsTest extends JobsBase {

    private static StandInServer server;
    private static int port;
    private static Path ca;

    @BeforeAll
    static void start() throws Exception {
        ca = Files.createTempFile("standin-ca", ".pem");
        server = new StandInServer().enableTls(ca);
        // Port 0 lets the system pick a free port; the chosen port is what start returns, and
        // every test connects to it.
        port = server.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // The server is stopped before its CA file is removed.
        Files.deleteIfExists(ca);
    }

    @Test
    void tlsWithCaFile() throws Exception {
        MGDataSource ds = open(port, "--tls", ca.toString(), "--db", "tls");
        try {
            assertTrue(ok(ds, "info").startsWith("MongoDB 5.0.0"));
            ok(ds, "createdb tls");
            // The count runs after the single insert, so the first result must be 1.
            assertTrue(ok(ds, "db.t.insert({a: 1}); db.t.count()").startsWith("#1 result=1"));
            assertTrue(ok(ds, "isolated SELECT * FROM t").contains("a=1"));
        } finally {
            close(ds);
        }
        // With the handler switched off the client speaks plain text to the TLS port and gets no answer
        assertTrue(causes(assertThrows(Exception.class, () -> open(port, "--tls", "off"))).contains("Timed out"));
    }

    @Test
    void cosmosDbForcesTls() throws Exception {
        MGDataSource ds = open(port, "--provider", "cosmosdb", "--tls", ca.toString(), "--db", "cosmos");
        try {
            assertInstanceOf(MGDataSourceCosmosDB.class, ds);
            assertTrue(ok(ds, "open").startsWith("Connected: Azure CosmosDB"));
            ok(ds, "createdb cosmos");
            ok(ds, "createcoll c");
            // The client is kept so the check after reconnect can show a new client object
            // replaced it.
            var client = ds.getExecutionContext().getClient();
            assertTrue(ok(ds, "reconnect").startsWith("Reconnected; databases: [cosmos"));
            assertNotSame(client, ds.getExecutionContext().getClient());
            ok(ds, "add c {\"_id\": 1}");
            assertTrue(ok(ds, "isolated SELECT COUNT(*) FROM c").contains("result=1"));
        } finally {
            close(ds);
        }
        // No handler configured: CosmosDB still turns TLS on (its own SSL configuration), so the
        // handshake is tried and fails on the stand-in's self-signed certificate
        assertTrue(causes(assertThrows(Exception.class, () -> open(port, "--provider", "cosmosdb"))).contains("PKIX"));
    }
}
