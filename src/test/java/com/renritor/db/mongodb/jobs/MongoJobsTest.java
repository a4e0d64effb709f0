package com.renritor.db.mongodb.jobs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.exec.MGEvalStatement;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;
import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.db.mongodb.model.MGDataSource;
import example.ExampleHost;
import standin.StandInServer;

import net.sf.jsqlparser.JSQLParserException;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.BsonBinarySubType;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Provider properties, connecting and reconnecting, browsing, server info and statistics, operations, JavaScript and
 * SQL queries, reading, editing, value handlers, JSON, transactions and object editing, against one stand-in server
 * without users, and the error paths they rest on.
 */
class MongoJobsTest extends JobsBase {

    private static final String OID = "5f1d7a2b9c8e4a3b2c1d0e9f";
    private static final Date DATE = Date.from(java.time.Instant.parse("2020-01-02T03:04:05Z"));
    private static StandInServer server;
    private static int port;
    private static MongoClient raw;
    private static MongoDatabase shop;
    private static MGDataSource ds;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer();
        port = server.start(0);
        raw = client(port);
        shop = raw.getDatabase("shop");
        shop.getCollection("items").insertMany(List.of(new Document("_id", 1).append("name", "pen").append("qty", 5),
            new Document("_id", 2).append("name", "ink").append("qty", 2), new Document("_id", 3).append("name", "pad").append("qty", 9)));
        raw.getDatabase("other").getCollection("notes").insertOne(new Document("_id", 1).append("text", "hi"));
        raw.getDatabase("stats").getCollection("s").insertMany(List.of(new Document("a", 1), new Document("a", 2)));
        for (String name : List.of("js", "sql", "edits", "kinds", "typed", "txn")) {
            shop.createCollection(name);
        }
        raw.getDatabase("admin").runCommand(new Document("createUser", "viewer").append("pwd", "pw").append("roles", List.of("read")));
        ds = open(port, "--db", "shop");
    }

    @AfterAll
    static void stop() {
        close(ds);
        raw.close();
        server.stop();
    }

    @Test
    void providerPropertiesUrlAndTarget() throws Exception {
        for (String provider : List.of("mongodb", "documentdb", "cosmosdb", "ferretdb", "switching-mongodb", "switching-documentdb",
            "MongoDBDataSourceProvider", "AWSDocumentDBDataSourceProvider", "MongoDataSourceProvider")) {
            var container = ExampleHost.configure("--provider", provider, "--host", "h", "--port", "2717", "--db", "d");
            String props = ExampleHost.run(container, "props");
            assertTrue(props.contains("Connection / serverSelectTimeout (Long) = 5000"), provider + ": " + props);
            assertEquals(provider.equals("MongoDataSourceProvider"), props.contains("socketKeepAlive"), provider);
            assertEquals(provider.matches("mongodb|switching-mongodb|Mongo.*Provider"), props.contains("forceClientSideJS"), provider);
            assertEquals(provider.startsWith("switching"), props.endsWith("legacyServer (Boolean) = false: Legacy server"), provider);
            assertEquals("mongo://h:2717/d", ExampleHost.run(container, "url"), provider);
            container = ExampleHost.configure("--provider", provider, "--url", "mongodb://u:p@h1:1,h2:2/x");
            assertEquals("mongodb://u:p@h1:1,h2:2/x", ExampleHost.run(container, "url"), provider);
            if (!provider.equals("MongoDataSourceProvider")) {
                assertEquals("h1:1, h2:2", ExampleHost.run(container, "target"), provider);
            }
        }
    }

    @Test
    void connectReconnectIsolatedCloseForEachFlavour() throws Exception {
        Map<String, String> flavours = Map.of("mongodb", "MongoDB", "documentdb", "DocumentDB", "ferretdb", "FerretDB",
            "switching-mongodb", "MongoDB", "switching-documentdb", "DocumentDB", "MongoDBDataSourceProvider", "MongoDB",
            "AWSDocumentDBDataSourceProvider", "DocumentDB", "MongoDataSourceProvider", "MongoDB");
        for (var flavour : flavours.entrySet()) {
            // DocumentDB without an SSL configuration would look up its CA bundle, so TLS is configured off
            MGDataSource db = open(port, "--provider", flavour.getKey(), "--db", "shop", "--tls", "off");
            assertEquals(flavour.getValue(), db.getDatabaseType(), flavour.getKey());
            assertTrue(ok(db, "open").startsWith("Connected: " + flavour.getValue()), flavour.getKey());
            var client = db.getExecutionContext().getClient();
            assertTrue(ok(db, "reconnect").matches("Reconnected; databases: \\[.*shop.*"));
            var reconnected = db.getExecutionContext().getClient();
            assertNotSame(client, reconnected);
            assertTrue(ok(db, "SELECT COUNT(*) FROM items").contains("result=3"));
            String isolated = ok(db, "isolated SELECT * FROM items WHERE qty > 4 ORDER BY qty");
            assertTrue(isolated.contains("name=pen") && isolated.endsWith("2 row(s)"), isolated);
            close(db);
            // The data source's shutdown closed the context's client
            assertThrows(IllegalStateException.class, () -> reconnected.listDatabaseNames().first(), flavour.getKey());
        }
    }

    @Test
    void browseDatabasesCollectionsUsersTypes() throws Exception {
        assertEquals("[other, shop, stats]", ok(ds, "dbs"));
        assertEquals("[notes]", ok(ds, "colls other"));
        assertTrue(ok(ds, "users").lines().toList().contains("viewer"));
        assertEquals(List.of("ObjectId", "Document", "String", "Number", "Boolean", "Timestamp", "Binary", "List", "Object"),
            ok(ds, "types").lines().map(l -> l.substring(0, l.indexOf(' '))).toList());
        MGDataSource one = open(port, "--db", "other", "-C", "showAllDatabases=false");
        try {
            assertEquals("[other]", ok(one, "dbs"));
            assertEquals("[notes]", ok(one, "colls"));
        } finally {
            close(one);
        }
    }

    @Test
    void serverInfoAndVersion() {
        String info = ok(ds, "info");
        assertTrue(info.startsWith("MongoDB 5.0.0 (version 5.0.0)"), info);
        assertTrue(info.contains("transactions: true"), info);
        assertEquals(5, ds.getServerVersion().getMajor());
    }

    @Test
    void statistics() {
        assertTrue(ok(ds, "stats").lines().anyMatch(l -> l.startsWith("stats: collections=1 objects=2 ")));
        assertTrue(ds.isStatisticsCollected());
    }

    @Test
    void listAndKillOperation() throws Exception {
        CompletableFuture<String> sleeping = CompletableFuture.supplyAsync(() -> ExampleHost.run(ds, "isolated db.runCommand({sleep: 1, millis: 20000})"));
        String opid = null;
        for (int i = 0; i < 100 && opid == null; i++) {
            Thread.sleep(50);
            opid = ok(ds, "ops").lines().filter(l -> l.contains("\"sleep\"")).map(l -> l.substring(0, l.indexOf(':'))).findFirst().orElse(null);
        }
        assertNotNull(opid, "the sleeping command is listed");
        assertEquals("Killed " + opid, ok(ds, "kill " + opid));
        String result = sleeping.get(10, TimeUnit.SECONDS);
        assertTrue(result.startsWith("Error:") && result.contains("interrupted"), result);
    }

    @Test
    void javaScriptQueries() {
        ok(ds, "db.js.insert({n: 1, s: 'a'})");
        ok(ds, "db.js.insert([{n: 2, s: 'b'}, {n: 3, s: 'b'}])");
        assertTrue(ok(ds, "db.js.find({s: 'b'}).sort({n: -1}).limit(1)").matches("(?s)#1 _id=\\w{24} \\| n=3 \\| s=b\n.*\n1 row\\(s\\)"));
        assertTrue(ok(ds, "db.js.update({n: 1}, {$set: {s: 'z'}})").contains("matchedCount=1, modifiedCount=1"));
        assertTrue(ok(ds, "db.js.remove({n: 2})").contains("deletedCount=1"));
        assertTrue(ok(ds, "db.js.count()").startsWith("#1 result=2\n"));
        assertTrue(ok(ds, "db.js.aggregate([{$group: {_id: '$s', t: {$sum: '$n'}}}, {$sort: {_id: 1}}])").startsWith("#1 _id=b | t=3\n"));
        ok(ds, "db.js.insert({_id: ObjectId('" + OID + "'), n: 9})");
        assertTrue(ok(ds, "db.js.find({_id: ObjectId('" + OID + "')})").startsWith("#1 _id=" + OID + " | n=9\n"));
        assertEquals(List.of(new Document("n", 9), new Document("n", 3).append("s", "b"), new Document("n", 1).append("s", "z")),
            shop.getCollection("js").find().projection(new Document("_id", 0)).sort(new Document("s", 1)).into(new ArrayList<>()));
        assertInstanceOf(ObjectId.class, shop.getCollection("js").find(new Document("n", 9)).first().get("_id"));
        // Script documents keep their key order: fields as written, sort keys by priority
        ok(ds, "db.ord.insert([{z: 1, a: 2}, {z: 1, a: 1}, {z: 0, a: 3}])");
        assertEquals(List.of("_id", "z", "a"), List.copyOf(shop.getCollection("ord").find().first().keySet()));
        assertTrue(ok(ds, "db.ord.find().sort({z: -1, a: 1}).limit(1)").matches("(?s)#1 _id=\\w{24} \\| z=1 \\| a=1\n.*"));
        // A script's list of documents gives one row each
        assertTrue(ok(ds, "var l = []; db.ord.find().forEach(function (d) { l.push(d); }); l").endsWith("\n3 row(s)"));
        ok(ds, "db.ord.createIndex({z: 1}, {expireAfterSeconds: 3600})");
        assertEquals(3600L, shop.getCollection("ord").listIndexes().into(new ArrayList<>()).get(1).get("expireAfterSeconds"));
        assertTrue(ok(ds, "db.commandHelp('ping')").startsWith("#1 ok=1.0"));
        assertTrue(ok(ds, "db.ord.insert({_id: 5})").contains("insertedId=5"));
    }

    @Test
    void sql() {
        assertEquals("1 row(s) affected", ok(ds, "INSERT INTO sql (a, b) VALUES (1, 'x')"));
        ok(ds, "INSERT INTO sql (a, b) VALUES (2, 'y')");
        ok(ds, "INSERT INTO sql (a, b) VALUES (3, 'y')");
        assertTrue(ok(ds, "SELECT * FROM sql WHERE b = 'y' ORDER BY a DESC LIMIT 1").matches("(?s)#1 _id=\\w+ \\| a=3 \\| b=y\n.*\n1 row\\(s\\)"));
        assertTrue(ok(ds, "SELECT b, COUNT(*) FROM sql GROUP BY b ORDER BY b").matches("(?s)#1 b=x \\| count=1\n.*#2 b=y \\| count=2\n.*"));
        // COUNT with a JOIN and an accumulator without GROUP BY aggregate all rows into one
        assertTrue(ok(ds, "SELECT COUNT(*) AS n FROM items i INNER JOIN sql s ON i._id = s.a").startsWith("#1 n=3\n"));
        assertTrue(ok(ds, "SELECT MAX(qty) FROM items").startsWith("#1 MAX=9\n"));
        assertEquals("1 row(s) affected", ok(ds, "UPDATE sql SET b = 'w', a = 8 WHERE a = 1"));
        assertEquals("3 row(s) affected", ok(ds, "UPDATE sql SET c = true"));
        assertEquals("1 row(s) affected", ok(ds, "DELETE FROM sql WHERE a = 2"));
        assertEquals(List.of(new Document("a", 3L).append("b", "y").append("c", true), new Document("a", 8L).append("b", "w").append("c", true)),
            shop.getCollection("sql").find().projection(new Document("_id", 0)).sort(new Document("a", 1)).into(new ArrayList<>()));
        ok(ds, "CREATE TABLE made (a int)");
        assertTrue(shop.listCollectionNames().into(new ArrayList<>()).contains("made"));
        ok(ds, "DROP TABLE made");
        assertFalse(shop.listCollectionNames().into(new ArrayList<>()).contains("made"));
        try {
            ok(ds, "USE other");
            assertEquals("other", ds.getDefaultDatabase());
            assertTrue(ok(ds, "SELECT * FROM notes").startsWith("#1 _id=1 | text=hi"));
        } finally {
            ok(ds, "USE shop");
        }
    }

    @Test
    void readWithFilterOrderLimit() {
        String out = ok(ds, "read items where qty > 2 order qty desc limit 1");
        assertTrue(out.matches("(?s)SELECT \\* FROM shop.items WHERE qty > 2 ORDER BY qty DESC\n#1 _id=3 \\| name=pad \\| qty=9\n.*\n1 row\\(s\\)"), out);
        assertTrue(ok(ds, "read items order name").matches("(?s).*#1 _id=2 .*#2 _id=3 .*#3 _id=1 .*"));
    }

    @Test
    void editRows() throws Exception {
        var edits = shop.getCollection("edits");
        assertEquals("1 document(s) added", ok(ds, "add edits {\"_id\": 7, \"v\": 1, \"k\": \"x\"}"));
        assertEquals(new Document("_id", 7).append("v", 1).append("k", "x"), edits.find().first());
        assertEquals("1 document(s) replaced", ok(ds, "replace edits {\"_id\": 7, \"v\": 2, \"ref\": {\"o\": {\"$oid\": \"" + OID + "\"}}}"));
        assertEquals(new Document("_id", 7).append("v", 2).append("ref", new Document("o", new ObjectId(OID))), edits.find().first());
        assertEquals("1 document(s) removed", ok(ds, "remove edits {\"_id\": 7}"));
        assertEquals(0, edits.countDocuments());
        // Keys where the document precedes _id: its delete is the one counted
        edits.insertOne(new Document("_id", 8));
        try (DBCSession session = ds.getExecutionContext().openSession(MONITOR, DBCExecutionPurpose.USER, "keys")) {
            MGCollection collection = ds.getDatabase("shop").getCollection(MONITOR, "edits");
            DBSAttributeBase[] keys = {collection.getDocumentAttribute(), collection.new DocumentAttribute() {
                public String getName() {
                    return "_id";
                }
            }};
            assertEquals(1, collection.deleteData(session, keys, new Object[] {new MGDocument(ds, new Document("_id", 8)), 8}));
        }
    }

    @Test
    void valueHandlersDisplayAndEdit() throws Exception {
        shop.getCollection("kinds").insertOne(new Document("_id", new ObjectId(OID)).append("d", DATE).append("n", 42).append("f", 2.5)
            .append("b", true).append("u", new Binary(BsonBinarySubType.UUID_STANDARD, java.util.HexFormat.of().parseHex("00112233445566778899aabbccddeeff")))
            .append("l", List.of(1, "two")).append("sub", new Document("x", 1)));
        String row = ok(ds, "read kinds").lines().skip(1).findFirst().orElseThrow();
        assertEquals("#1 _id=" + OID + " | d=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(DATE)
            + " | n=42 | f=2.5 | b=true | u=00112233-4455-6677-8899-aabbccddeeff | l=[1, two] | sub={x=1}", row);
        assertEquals("MongoIdValueHandler -> ObjectId\nUI:   " + OID + "\nEDIT: " + OID, ok(ds, "value ObjectId " + OID));
        assertTrue(ok(ds, "value Timestamp 2020-01-02T03:04:05Z").startsWith("MongoTimestampValueHandler -> Date"));
        assertTrue(ok(ds, "value Number 2.5").matches("\\w+ -> Double\nUI:   2.5\nEDIT: 2.5"));
        assertTrue(ok(ds, "value Boolean false").matches("\\w+ -> Boolean\nUI:   false\nEDIT: false"));
        assertTrue(ok(ds, "value Binary abc").endsWith("UI:   616263\nEDIT: 616263"));
        assertEquals("MongoListValueHandler -> BasicDBList\nUI:   [1, {\"a\": 2}]\nEDIT: [1, {\"a\": 2}]", ok(ds, "value List [1, {\"a\": 2}]"));
        assertTrue(ok(ds, "value Document {\"x\": {\"y\": [1]}}").matches("(?s)MongoDocumentValueHandler -> MGDocument\n.*JSON: \\{ \"x\": \\{ \"y\": \\[ 1 \\] \\} \\}"));
        MGDocument edited = new MGDocument(ds, new Document("a", 1));
        edited.updateDocument(MONITOR, new StringReader("{\"a\": 2}"));
        assertEquals(new Document("a", 2), ((MGDocument) edited.cloneValue(MONITOR)).getRawValue());
    }

    @Test
    void documentJsonRoundTrip() {
        String json = "{\"_id\": 2, \"u\": {\"$uuid\": \"00112233-4455-6677-8899-aabbccddeeff\"}, \"bin\": {\"$binary\": {\"base64\": \"AQID\", \"subType\": \"00\"}},"
            + " \"dec\": {\"$numberDecimal\": \"12.50\"}, \"d\": {\"$date\": \"2020-01-02T03:04:05Z\"}, \"o\": {\"$oid\": \"" + OID + "\"}, \"s\": {\"t\": [1.5]}}";
        ok(ds, "add typed " + json);
        Document stored = shop.getCollection("typed").find().first();
        assertEquals(new Document("_id", 2).append("u", new Binary(BsonBinarySubType.UUID_STANDARD, java.util.HexFormat.of().parseHex("00112233445566778899aabbccddeeff")))
            .append("bin", new Binary(new byte[] {1, 2, 3})).append("dec", Decimal128.parse("12.50")).append("d", DATE).append("o", new ObjectId(OID))
            .append("s", new Document("t", List.of(1.5))), stored);
        String written = ok(ds, "read typed").lines().filter(l -> l.startsWith("{")).findFirst().orElseThrow();
        // Compared as BSON: a plain binary parses back as byte[], which is stored as the same binary
        assertEquals(stored.toJson(), ((Document) MGUtils.unwrapMongoValue(ds, (String) null, ds.deserializeDocument(new StringReader(written)))).toJson());
    }

    @Test
    void manualCommitAndRollback() throws Exception {
        var txn = shop.getCollection("txn");
        try {
            assertEquals("begin done; auto-commit: false", ok(ds, "begin"));
            ok(ds, "add txn {\"_id\": 1}");
            ok(ds, "db.txn.insert({k: 2})");
            assertEquals(2, txn.countDocuments());
            ok(ds, "rollback");
            assertEquals(0, txn.countDocuments(), "both writes are undone");
            ok(ds, "add txn {\"_id\": 3}");
            ok(ds, "commit");
            ok(ds, "rollback");
            assertEquals(List.of(new Document("_id", 3)), txn.find().into(new ArrayList<>()));
        } finally {
            ds.getExecutionContext().setAutoCommit(MONITOR, true);
        }
    }

    @Test
    void createRenameDropDatabasesAndCollections() {
        assertEquals("Saved [create tmpdb]", ok(ds, "createdb tmpdb"));
        assertNotNull(ds.getDatabase("tmpdb"));
        assertEquals("Saved [create made15]", ok(ds, "createcoll made15"));
        assertTrue(shop.listCollectionNames().into(new ArrayList<>()).contains("made15"));
        assertEquals("Saved [rename made15 to named15]", ok(ds, "renamecoll made15 named15"));
        assertEquals(List.of(false, true), List.of(shop.listCollectionNames().into(new ArrayList<>()).contains("made15"),
            shop.listCollectionNames().into(new ArrayList<>()).contains("named15")));
        assertEquals("Saved [delete named15]", ok(ds, "dropcoll named15"));
        assertFalse(shop.listCollectionNames().into(new ArrayList<>()).contains("named15"));
        raw.getDatabase("tmpdb").getCollection("keep").insertOne(new Document());
        assertEquals("Saved [delete tmpdb]", ok(ds, "dropdb tmpdb"));
        assertFalse(raw.listDatabaseNames().into(new ArrayList<>()).contains("tmpdb"));
        assertNull(ds.getDatabase("tmpdb"));
    }

    @Test
    void unknownDatabaseOrCollectionIsReported() throws Exception {
        assertNull(ds.getDatabase("nodb"));
        assertNull(ds.getDatabase("shop").getCollection(MONITOR, "nocoll"));
        assertTrue(error(ds.getContainer(), "USE nodb").contains("Database 'nodb' does not exist"));
        assertEquals("Error: Collection 'nocoll' not found in database 'shop'", error(ds.getContainer(), "SELECT * FROM nocoll"));
        MGDataSource none = open(port, "--db", "nodb");
        try {
            assertEquals("Error: Database 'nodb' not found", error(none.getContainer(), "SELECT * FROM items"));
            assertTrue(error(none.getContainer(), "db.items.find()").contains("No current database set"));
        } finally {
            close(none);
        }
    }

    @Test
    void badQueriesGiveErrorsAndTheSessionGoesOn() {
        assertTrue(error(ds.getContainer(), "db.items.find({qty: ").contains("Unexpected end of file"));
        assertEquals("Error: Unexpected literal: other", error(ds.getContainer(), "SELECT * FROM items WHERE qty = other"));
        assertTrue(error(ds.getContainer(), "db.items.nofunction()").contains("TypeError"));
        assertTrue(ok(ds, "db.items.count()").startsWith("#1 result=3"));
    }

    @Test
    void sessionSendsSqlVerbsToSqlAndTheRestToScript() throws Exception {
        try (DBCSession session = ds.getExecutionContext().openSession(MONITOR, DBCExecutionPurpose.USER, "routing")) {
            for (String sql : new String[]{"SELECT * FROM c", "  insert into c (a) values (1)", "Update c set a = 1",
                "delete from c", "CREATE TABLE t (a int)", "drop table t", "ALTER TABLE t ADD b int", "use test",
                "-- note\nSELECT a\nFROM c", "/* db.c.find() */ select * from c"}) {
                assertInstanceOf(MGCustomStatement.class, session.prepareStatement(DBCStatementType.SCRIPT, sql, false, false, false), sql);
            }
            for (String js : new String[]{"db.c.find()", "users.find()", "selected.forEach(print)", "update_log.count()",
                "print('SELECT 1')", "/* SELECT */ db.c.find()", "-- SELECT\ndb.c.find()", "var x = 1;\nselect", ""}) {
                assertInstanceOf(MGEvalStatement.class, session.prepareStatement(DBCStatementType.SCRIPT, js, false, false, false), js);
            }
            // SQL that does not parse fails with the parser's error
            DBCStatement bad = session.prepareStatement(DBCStatementType.SCRIPT, "SELECT FROM WHERE qty", false, false, false);
            MGCollection items = ds.getDatabase("shop").getCollection(MONITOR, "items");
            bad.setStatementSource(new DBCExecutionSource() {
                public DBSDataContainer getDataContainer() {
                    return items;
                }
            });
            assertInstanceOf(JSQLParserException.class, assertThrows(DBCException.class, bad::executeStatement).getCause());
            // SQL with no statement source runs on the session's data source
            assertTrue(session.prepareStatement(DBCStatementType.SCRIPT, "SELECT * FROM items", false, false, false).executeStatement());
        }
    }

    @Test
    void scriptKeepsVariablesAcrossStatementsAndPrints() {
        assertEquals("Done", ok(ds, "var total = 0"));
        ok(ds, "db.items.find().forEach(function (d) { total += d.qty; })");
        assertEquals("total 16\nDone", ok(ds, "print('total ' + total)"));
        assertEquals("a\nb\nDone", ok(ds, "print('a'); print('b')"));
    }

    @Test
    void legacyServerReportsTheMissingBundle() {
        Exception e = assertThrows(Exception.class, () -> open(port, "--provider", "switching-mongodb", "-C", "legacyServer=true"));
        assertEquals("MongoDB legacy client bundle is not installed", e.getMessage());
    }
}
