/* Stand-in for a MongoDB server (not a real one): mongo-java-server's memory backend plus the commands this plug-in uses. */
package standin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.ErrorCode;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The memory backend with sessions and transactions (abort undoes the writes), users and sign-in
 * (StandInAuth), currentOp/killOp, a {@code sleep} command to have an operation to list and kill,
 * and TLS. Start it with {@link #start(int)} or from the command line (see {@link #main}).
 */
public class StandInServer extends MemoryBackend {
    private static final Set<String> OPEN = Set.of("hello", "ismaster", "buildinfo", "ping", "saslstart", "saslcontinue");
    private static final Set<String> WRITES = Set.of("insert", "update", "delete", "findandmodify");

    /** A command being executed, as currentOp lists it and killOp ends it. */
    private record Op(long id, Channel channel, String db, String name, Document command, long started, CountDownLatch killed) {
        boolean isKilled() {
            return killed.getCount() == 0;
        }
    }

    /** Undo entry: the document with this _id is deleted, then {@code before} (if any) put back. */
    private record Undo(String db, String collection, Object id, Document before) {
    }

    private record Txn(long number, List<Undo> undo) {
    }

    private final StandInAuth auth = new StandInAuth();
    private final Map<Long, Op> ops = new ConcurrentHashMap<>();
    private final AtomicLong opIds = new AtomicLong();
    private final Map<Channel, Integer> connectionIds = new ConcurrentHashMap<>();
    private final AtomicInteger connections = new AtomicInteger();
    private final Map<Object, Txn> txns = new ConcurrentHashMap<>();
    private MongoServer server;
    private PrivateKey tlsKey;
    private X509Certificate[] tlsChain;

    public StandInServer() {
        version(ServerVersion.MONGO_5_0);
    }

    // ---- Java API for tests and the launcher

    /** Adds a user (roles as role names in {@code db}); adding any user makes every connection sign in. A null password makes an $external (OIDC) user. */
    public StandInServer addUser(String db, String user, String password, String... roles) {
        auth.addUser(db, user, password, List.of(roles));
        auth.required = true;
        return this;
    }

    /** Accepts MONGODB-OIDC tokens signed with this key (null: fetched from the issuer's certs endpoint) for $external users. */
    public StandInServer enableOidc(PublicKey key, String issuer, String clientId) {
        auth.enableOidc(key, issuer, clientId);
        return this;
    }

    public StandInServer enableTls(PrivateKey key, X509Certificate... chain) {
        tlsKey = key;
        tlsChain = chain;
        return this;
    }

    /** Serves TLS with a self-signed certificate for localhost and 127.0.0.1 made by keytool, and writes it as PEM to {@code certOut} for clients to trust. */
    public StandInServer enableTls(Path certOut) throws Exception {
        Path dir = Files.createTempDirectory("standin-tls");
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(),
            "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + Files.readString(dir.resolve("keytool.log")));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(store)) {
            keyStore.load(in, "standin".toCharArray());
        }
        X509Certificate cert = (X509Certificate) keyStore.getCertificate("standin");
        Files.writeString(certOut, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
            + "\n-----END CERTIFICATE-----\n");
        Files.delete(store);
        Files.delete(dir.resolve("keytool.log"));
        Files.delete(dir);
        return enableTls((PrivateKey) keyStore.getKey("standin", "standin".toCharArray()), cert);
    }

    /** Listens on 127.0.0.1 at {@code port} (0: a free one) and returns the port. */
    public int start(int port) {
        server = new MongoServer(this);
        if (tlsKey != null) {
            server.enableSsl(tlsKey, null, tlsChain);
        }
        // Many event loops, so that a sleeping operation holds up no other connection.
        server.bind(new InetSocketAddress("127.0.0.1", port), 1, 64);
        return getPort();
    }

    public int getPort() {
        return server.getLocalAddress().getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    // ---- commands

    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
        String name = command.toLowerCase(Locale.ROOT);
        if (!OPEN.contains(name)) {
            auth.check(channel, command);
        }
        Txn txn = transaction(query);
        // Writes inside a transaction go straight into the collections and are only undone on
        // abort, so other sessions see them before commit, unlike MongoDB, where a transaction's
        // writes stay invisible outside it until it commits.
        Set<Object> ids = txn != null && WRITES.contains(name) ? before(txn, db, name, query) : null;
        Op op = new Op(opIds.incrementAndGet(), channel, db, command, query, System.nanoTime(), new CountDownLatch(1));
        ops.put(op.id(), op);
        try {
            Document result = switch (name) {
                case "hello", "ismaster" -> hello(channel, db, name, query);
                case "saslstart", "saslcontinue" -> auth.sasl(channel, db, name, query);
                case "usersinfo", "createuser", "updateuser" -> auth.userCommand(db, name, query);
                case "currentop" -> currentOp(query);
                case "killop" -> killOp(query);
                case "sleep" -> sleep(op, query);
                case "committransaction", "aborttransaction" -> endTransaction(name, query);
                case "endsessions" -> endSessions(channel, db, command, query);
                case "connectionstatus" -> new Document("authInfo", auth.authInfo(channel)).append("ok", 1.0);
                default -> super.handleCommand(channel, db, command, query);
            };
            if (op.isKilled()) {
                throw interrupted();
            }
            return result;
        } finally {
            ops.remove(op.id());
            if (ids != null) {
                after(txn, db, query, ids);
            }
        }
    }

    @Override
    public void handleClose(Channel channel) {
        auth.close(channel);
        connectionIds.remove(channel);
        super.handleClose(channel);
    }

    private int connectionId(Channel channel) {
        return connectionIds.computeIfAbsent(channel, c -> connections.incrementAndGet());
    }

    private Document hello(Channel channel, String db, String name, Document query) {
        Document reply = super.handleCommand(channel, db, "ismaster", query);
        if (name.equals("hello")) {
            reply.put("isWritablePrimary", true);
        }
        reply.put("logicalSessionTimeoutMinutes", 30);
        reply.put("connectionId", connectionId(channel));
        reply.putIfNotNull("saslSupportedMechs", auth.mechanisms(query.get("saslSupportedMechs")));
        return reply;
    }

    // ---- sessions and transactions

    /** The transaction a command belongs to ({@code lsid}, {@code txnNumber}, {@code autocommit: false}), started by {@code startTransaction}. */
    private Txn transaction(Document query) {
        if (!(query.get("lsid") instanceof Document lsid) || !(query.get("txnNumber") instanceof Number number)
            || !Boolean.FALSE.equals(query.get("autocommit"))) {
            return null;
        }
        Object session = lsid.get("id");
        if (Boolean.TRUE.equals(query.get("startTransaction"))) {
            Txn previous = txns.put(session, new Txn(number.longValue(), new ArrayList<>()));
            if (previous != null) {
                undo(previous);
            }
        }
        Txn txn = txns.get(session);
        if (txn == null || txn.number() != number.longValue()) {
            throw new MongoServerError(251, "NoSuchTransaction", "Transaction " + number + " has been aborted or is not in progress");
        }
        return txn;
    }

    private Document endTransaction(String name, Document query) {
        Txn txn = transaction(query);
        if (txn == null) {
            throw new MongoServerError(ErrorCode.IllegalOperation, name + " must be run within a transaction");
        }
        // Committing removes the transaction, so a retried commitTransaction with the same
        // txnNumber fails here with NoSuchTransaction, while MongoDB answers a retried commit of
        // an already committed transaction with success.
        txns.remove(((Document) query.get("lsid")).get("id"));
        if (name.equals("aborttransaction")) {
            undo(txn);
        }
        return new Document("ok", 1.0);
    }

    /** Ending a session aborts the transaction it left open. */
    private Document endSessions(Channel channel, String db, String command, Document query) {
        if (query.get(command) instanceof List<?> sessions) {
            for (Object session : sessions) {
                Txn txn = session instanceof Document d ? txns.remove(d.get("id")) : null;
                if (txn != null) {
                    undo(txn);
                }
            }
        }
        return super.handleCommand(channel, db, command, query);
    }

    /** Records the documents a write may change as they are now, and returns the _ids the collection holds before it. */
    private Set<Object> before(Txn txn, String db, String name, Document query) {
        String collection = String.valueOf(query.values().iterator().next());
        MongoCollection<?> coll = resolveDatabase(db).resolveCollection(collection, false);
        Set<Object> ids = new HashSet<>();
        if (coll != null) {
            List<Object> filters = new ArrayList<>();
            if (query.get(name.equals("update") ? "updates" : "deletes") instanceof List<?> statements) {
                statements.forEach(statement -> filters.add(((Document) statement).get("q")));
            } else if (name.equals("findandmodify")) {
                filters.add(query.get("query"));
            }
            synchronized (txn) {
                for (Object filter : filters) {
                    coll.handleQueryAsStream(filter instanceof Document d ? d : new Document())
                        .forEach(d -> txn.undo().add(new Undo(db, collection, d.get("_id"), d.cloneDeeply())));
                }
            }
            coll.queryAllAsStream().forEach(d -> ids.add(d.get("_id")));
        }
        return ids;
    }

    /** Records the documents the write added (inserts and upserts). */
    private void after(Txn txn, String db, Document query, Set<Object> ids) {
        String collection = String.valueOf(query.values().iterator().next());
        MongoCollection<?> coll = resolveDatabase(db).resolveCollection(collection, false);
        if (coll != null) {
            synchronized (txn) {
                coll.queryAllAsStream().map(d -> d.get("_id")).filter(id -> !ids.contains(id))
                    .forEach(id -> txn.undo().add(new Undo(db, collection, id, null)));
            }
        }
    }

    /** Puts every document the transaction wrote back as it was, the latest write first. */
    private void undo(Txn txn) {
        synchronized (txn) {
            for (int i = txn.undo().size() - 1; i >= 0; i--) {
                Undo u = txn.undo().get(i);
                MongoCollection<?> coll = resolveDatabase(u.db()).resolveCollection(u.collection(), false);
                if (coll != null) {
                    coll.deleteDocuments(new Document("_id", u.id()), 1);
                    if (u.before() != null) {
                        coll.insertDocuments(List.of(u.before().cloneDeeply()), true);
                    }
                }
            }
            txn.undo().clear();
        }
    }

    // ---- operations in progress

    /** Lists the operations in progress; fields other than the command's own options filter the list. */
    private Document currentOp(Document query) {
        Document filter = new Document();
        query.forEach((k, v) -> {
            // Every field starting with $ is dropped, so options such as $ownOps and $all change
            // nothing and all operations in progress are listed; in MongoDB, $ownOps: true limits
            // the list to the caller's own operations and $all: true adds idle connections.
            if (!k.startsWith("$") && !Set.of("currentOp", "lsid", "txnNumber", "autocommit", "startTransaction").contains(k)) {
                filter.put(k, v);
            }
        });
        List<Document> inprog = new ArrayList<>();
        ops.values().stream().sorted(Comparator.comparingLong(Op::id)).map(this::describe)
            .filter(d -> new DefaultQueryMatcher().matches(d, filter)).forEach(inprog::add);
        return new Document("inprog", inprog).append("ok", 1.0);
    }

    private Document describe(Op op) {
        long micros = (System.nanoTime() - op.started()) / 1000;
        InetSocketAddress client = (InetSocketAddress) op.channel().remoteAddress();
        Object target = op.command().get(op.name());
        String name = op.name().toLowerCase(Locale.ROOT);
        String type = switch (name) {
            case "insert", "update", "getmore" -> name;
            case "delete" -> "remove";
            case "find" -> "query";
            default -> "command";
        };
        Document command = new Document();
        op.command().forEach((k, v) -> command.put(k, v instanceof Document d ? d.clone() : v));
        Document doc = new Document("type", "op").append("host", "127.0.0.1:" + getPort())
            .append("desc", "conn" + connectionId(op.channel())).append("connectionId", connectionId(op.channel()))
            .append("client", client.getAddress().getHostAddress() + ":" + client.getPort()).append("active", true)
            .append("opid", op.id()).append("secs_running", micros / 1_000_000).append("microsecs_running", micros)
            .append("op", type).append("ns", op.db() + "." + (target instanceof String s && !type.equals("command") ? s : "$cmd"))
            .append("command", command).append("killPending", op.isKilled());
        doc.putIfNotNull("lsid", op.command().get("lsid"));
        StandInAuth.Login login = auth.login(op.channel());
        if (login != null) {
            doc.put("effectiveUsers", List.of(new Document("user", login.user()).append("db", login.db())));
        }
        return doc;
    }

    private Document killOp(Document query) {
        if (!(query.get("op") instanceof Number id)) {
            throw new MongoServerError(ErrorCode.BadValue, "Did not provide \"op\" field");
        }
        Op op = ops.get(id.longValue());
        if (op != null) {
            op.killed().countDown();
        }
        return new Document("info", "attempting to kill op").append("ok", 1.0);
    }

    /** {sleep: 1, millis | secs}: waits, or ends early with Interrupted when killed. */
    private Document sleep(Op op, Document query) {
        long millis = query.get("millis") instanceof Number m ? m.longValue()
            : query.get("secs") instanceof Number s ? s.longValue() * 1000 : 10_000;
        try {
            if (op.killed().await(millis, TimeUnit.MILLISECONDS)) {
                throw interrupted();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw interrupted();
        }
        return new Document("ok", 1.0);
    }

    private static MongoServerError interrupted() {
        return new MongoServerError(11601, "Interrupted", "operation was interrupted");
    }

    // ---- launcher

    /**
     * {@code java -cp <classpath> standin.StandInServer [--port 27017] [--user name:password[@db]]...
     * [--tls <cert-out.pem>] [--oidc-issuer URL [--oidc-client-id id]]}.
     * A user without a password ({@code name@$external}) is an OIDC user.
     */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer();
        int port = 27017;
        String issuer = null, clientId = null;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i++]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--user" -> {
                    int at = value.lastIndexOf('@');
                    String db = at < 0 ? "admin" : value.substring(at + 1), account = at < 0 ? value : value.substring(0, at);
                    int colon = account.indexOf(':');
                    s.addUser(db, colon < 0 ? account : account.substring(0, colon), colon < 0 ? null : account.substring(colon + 1),
                        db.equals("admin") ? "root" : "dbOwner");
                }
                case "--tls" -> s.enableTls(Path.of(value));
                case "--oidc-issuer" -> issuer = value;
                case "--oidc-client-id" -> clientId = value;
                default -> throw new IllegalArgumentException("Unknown argument " + args[i - 1]);
            }
        }
        if (issuer != null) {
            s.enableOidc(null, issuer, clientId);
        }
        int bound = s.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in MongoDB server listening on 127.0.0.1:" + bound + (s.tlsKey != null ? " (TLS)" : ""));
        Thread.currentThread().join();
    }
}
