/*
 * Runs a command-line host for a MongoDB-family plug-in on the DBeaver model. A static block
 * registers the SSL network handler, the value handler provider and the auth models before any
 * connection exists. configure turns flag/value pairs into a SimpleDataSourceContainer whose
 * driver wraps a fresh provider taken from PROVIDERS, and connect opens it. run strips one text
 * line and hands it to execute: execute answers the commands that need no live data source and
 * passes every other command to connected, which works against the MGDataSource's default context.
 * EDITORS caches one session and script per execution context, so script state lasts across lines
 * until close or use drops it.
 */
package example;

import com.renritor.db.mongodb.AWSDocumentDBDataSourceProvider;
import com.renritor.db.mongodb.MGDataSourceProviderCosmosDB;
import com.renritor.db.mongodb.MGDataSourceProviderDocumentDB;
import com.renritor.db.mongodb.MGDataSourceProviderFerretDB;
import com.renritor.db.mongodb.MGDataSourceProviderMongoDB;
import com.renritor.db.mongodb.MGSwitchingDataSourceProviderDocumentDB;
import com.renritor.db.mongodb.MGSwitchingDataSourceProviderMongoDB;
import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.MongoDBDataSourceProvider;
import com.renritor.db.mongodb.MongoDataSourceProvider;
import com.renritor.db.mongodb.auth.MGAuthModelDefault;
import com.renritor.db.mongodb.auth.MGAuthModelDocumentDB;
import com.renritor.db.mongodb.auth.MGAuthModelFerretDB;
import com.renritor.db.mongodb.auth.MGAuthModelOIDC;
import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.data.handlers.MongoValueHandlerProvider;
import com.renritor.db.mongodb.edit.DocumentDBUserCreator;
import com.renritor.db.mongodb.edit.DocumentDBUserManager;
import com.renritor.db.mongodb.edit.MongoCollectionManager;
import com.renritor.db.mongodb.edit.MongoDatabaseManager;
import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.db.mongodb.model.MGDataType;
import com.renritor.db.mongodb.model.MGDatabase;
import com.renritor.db.mongodb.model.MGDocumentDBUser;
import com.renritor.db.mongodb.model.MGUser;
import com.renritor.db.mongodb.model.MongoSSLHandlerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bson.Document;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceProvider;
import org.jkiss.dbeaver.model.DBPInformationProvider;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.admin.sessions.DBAServerSession;
import org.jkiss.dbeaver.model.admin.sessions.DBAServerSessionManager;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCScriptContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.exec.DBCTransactionManager;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;
import org.jkiss.dbeaver.registry.AuthModelRegistry;
import org.jkiss.dbeaver.registry.SimpleDataSourceContainer;
import org.jkiss.dbeaver.registry.SimpleDriver;
import org.jkiss.dbeaver.registry.network.NetworkHandlerDescriptor;
import org.jkiss.dbeaver.registry.network.NetworkHandlerRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * The example host: it does the host's part for the plug-in and no more. It registers what the
 * plug-in's descriptor would, builds a connection from its arguments, opens it through the real
 * provider and then runs one typed command a line, each calling the plug-in the way the host does.
 * <pre>
 * java -cp CLASSPATH example.ExampleHost [--provider mongodb] [--url URL | --host H --port P --db D]
 *     [--user U --password PW] [--auth default|documentdb|ferretdb|oidc] [--tls CA.pem|off]
 *     [-P providerProperty=value]... [-C connectionProperty=value]...
 * </pre>
 * Tests use {@link #configure}, {@link #connect} and {@link #run} to join the plug-in the same way.
 */
public final class ExampleHost {

    /**
     * One monitor shared by every call here that takes one, including the background and isolated
     * queries; nothing reads the progress it collects.
     */
    static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();

    /**
     * Maps a provider key to a factory, so each configure call builds and inits its own provider
     * instance; LinkedHashMap keeps the keys in registration order for the lists printed by fail
     * and by configure's unknown-provider error.
     */
    static final Map<String, Supplier<DBPDataSourceProvider<?>>> PROVIDERS = new LinkedHashMap<>();
    /**
     * Maps the --auth word to the plug-in's auth model id; Map.of gives no key order, so the list
     * printed for an unknown word may come out in any order.
     */
    static final Map<String, String> AUTH_MODELS = Map.of("default", MGAuthModelDefault.ID, "documentdb", MGAuthModelDocumentDB.ID,
        "ferretdb", MGAuthModelFerretDB.ID, "oidc", MGAuthModelOIDC.ID);
    /**
     * Object managers shared by all edit commands; each call to edit builds its own
     * DBECommandContext, so the commands one line queues are saved or lost with that line alone.
     */
    static final MongoDatabaseManager DATABASE_MANAGER = new MongoDatabaseManager();
    static final MongoCollectionManager COLLECTION_MANAGER = new MongoCollectionManager();
    static final DocumentDBUserManager USER_MANAGER = new DocumentDBUserManager();
    static final DocumentDBUserCreator USER_CREATOR = new DocumentDBUserCreator();

    /**
     * Holds at most one Editor per execution context, created on the first plain query line and
     * removed by close and use; close removes entries while iterating keySet, which a
     * ConcurrentHashMap's iterator tolerates without ConcurrentModificationException.
     */
    static final Map<DBCExecutionContext, Editor> EDITORS = new ConcurrentHashMap<>();

    /**
     * Printed by the help command; each command word in it matches a case label of execute or
     * connected.
     */
    static final String HELP = """
        props | url | target            provider: connection properties, connection URL, target address
        open | reconnect | close        connect; invalidate (reconnect) the context; disconnect
        isolated QUERY | bg QUERY       run a query in an isolated context (bg: in the background)
        dbs | colls [DB] | users | types | refresh     browse; re-read databases and users
        info | stats                    server info and version; database statistics
        ops | kill OPID                 server operations
        use DB                          switch the default database
        read COLL [where COND] [order FIELD [desc]]... [limit N]
        add COLL JSON | replace COLL JSON | remove COLL JSON     edit documents (replace/remove by _id)
        value TYPE TEXT                 convert and show a value through its value handler
        begin | commit | rollback       manual commit mode, commit, rollback
        createdb DB | dropdb DB | createcoll COLL | renamecoll COLL NEW | dropcoll COLL
        createuser NAME PASSWORD [ROLE@DB,...] | updateuser NAME [password=PW] [roles=ROLE@DB,...]
        anything else                   a JavaScript or SQL query of the current database""";

    static {
        // The first six keys are short names, and the last three are the providers' class simple
        // names; --provider must match a key exactly, case included.
        PROVIDERS.put("mongodb", MGDataSourceProviderMongoDB::new);
        PROVIDERS.put("documentdb", MGDataSourceProviderDocumentDB::new);
        PROVIDERS.put("cosmosdb", MGDataSourceProviderCosmosDB::new);
        PROVIDERS.put("ferretdb", MGDataSourceProviderFerretDB::new);
        PROVIDERS.put("switching-mongodb", MGSwitchingDataSourceProviderMongoDB::new);
        PROVIDERS.put("switching-documentdb", MGSwitchingDataSourceProviderDocumentDB::new);
        PROVIDERS.put("MongoDBDataSourceProvider", MongoDBDataSourceProvider::new);
        PROVIDERS.put("AWSDocumentDBDataSourceProvider", AWSDocumentDBDataSourceProvider::new);
        PROVIDERS.put("MongoDataSourceProvider", MongoDataSourceProvider::new);
        // What the plug-in descriptor registers: the SSL handler, the value handlers, the auth models.
        NetworkHandlerRegistry.getInstance().registerDescriptor(new NetworkHandlerDescriptor("mongo_ssl", "SSL", MongoSSLHandlerImpl.class));
        // Registered against MGDataSource; the value command and printResults look handlers up
        // with DBUtils.findValueHandler on the data source.
        DBUtils.registerValueHandlerProvider(MGDataSource.class, new MongoValueHandlerProvider());
        // Each model is registered under its own ID, the same ids AUTH_MODELS maps to, so
        // configure's getAuthModel(cfg.getAuthModelId()) finds one for every accepted --auth word.
        AuthModelRegistry.getInstance().registerAuthModel(MGAuthModelDefault.ID, new MGAuthModelDefault());
        AuthModelRegistry.getInstance().registerAuthModel(MGAuthModelDocumentDB.ID, new MGAuthModelDocumentDB());
        AuthModelRegistry.getInstance().registerAuthModel(MGAuthModelFerretDB.ID, new MGAuthModelFerretDB());
        AuthModelRegistry.getInstance().registerAuthModel(MGAuthModelOIDC.ID, new MGAuthModelOIDC());
    }

    /**
     * Only static members, so no instance is ever made.
     */
    private ExampleHost() {
    }

    /** Builds the connection (not yet connected) from the command-line arguments. */
    @SuppressWarnings("unchecked")
    public static SimpleDataSourceContainer configure(String... args) throws Exception {
        String provider = "mongodb", tls = null, auth = null;
        DBPConnectionConfiguration cfg = new DBPConnectionConfiguration();
        cfg.setHostName("127.0.0.1");
        cfg.setHostPort("27017");
        // Arguments are read in pairs, flag then value; "--host h -P a=b" gives host h at i=0 and
        // provider property a=b at i=2. kv is split for every pair but only -P and -C use it; "-P
        // x" with no '=' stores x with the empty string.
        for (int i = 0; i < args.length; i += 2) {
            // A flag as the last argument has no value, so fail throws; its boolean return only
            // lets the call sit inside String.valueOf, which is never reached.
            String value = i + 1 < args.length ? args[i + 1] : String.valueOf(fail(args[i]));
            String[] kv = value.split("=", 2);
            switch (args[i]) {
                case "--provider" -> provider = value;
                case "--url" -> cfg.setUrl(value);
                case "--host" -> cfg.setHostName(value);
                case "--port" -> cfg.setHostPort(value);
                case "--db" -> cfg.setDatabaseName(value);
                case "--user" -> cfg.setUserName(value);
                case "--password" -> cfg.setUserPassword(value);
                case "--auth" -> auth = value;
                case "--tls" -> tls = value;
                case "-P" -> cfg.setProviderProperty(kv[0], kv.length > 1 ? kv[1] : "");
                case "-C" -> cfg.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
                default -> fail(args[i]);
            }
        }
        // Exact, case-sensitive lookup; "MongoDB" is not "mongodb" and ends in the error below.
        Supplier<DBPDataSourceProvider<?>> factory = PROVIDERS.get(provider);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown provider " + provider + "; one of " + PROVIDERS.keySet());
        }
        DBPDataSourceProvider<?> dataSourceProvider = factory.get();
        dataSourceProvider.init(DBWorkbench.getPlatform());
        // Lowercasing makes "documentdb", "switching-documentdb" and
        // "AWSDocumentDBDataSourceProvider" all default to the documentdb model; only the exact
        // key "ferretdb" gets the ferretdb model, and every other key, cosmosdb included, gets
        // default.
        boolean documentDB = provider.toLowerCase().contains("documentdb");
        if (auth == null) {
            auth = documentDB ? "documentdb" : provider.equals("ferretdb") ? "ferretdb" : "default";
        }
        // An explicit --auth word is checked here, after the provider was already built and
        // initialized, and before any container exists.
        if (!AUTH_MODELS.containsKey(auth)) {
            throw new IllegalArgumentException("Unknown auth model " + auth + "; one of " + AUTH_MODELS.keySet());
        }
        cfg.setAuthModelId(AUTH_MODELS.get(auth));
        // The container is always named "example", and the driver's id and name are both the
        // provider key.
        SimpleDataSourceContainer container = new SimpleDataSourceContainer("example", new SimpleDriver(provider, provider, dataSourceProvider), cfg);
        // As a user's connection settings would: an SSL handler configuration only when --tls is given.
        if (tls != null) {
            // With --tls off the handler configuration is still stored through updateHandler, but
            // setEnabled(true) and the CA properties are skipped; any other value is a PEM file
            // path, kept as the path property and also read whole into the secure value.
            DBWHandlerConfiguration ssl = new DBWHandlerConfiguration(NetworkHandlerRegistry.getInstance().getDescriptor("mongo_ssl"), container);
            if (!tls.equals("off")) {
                ssl.setEnabled(true);
                ssl.setProperty("ssl.ca.cert", tls);
                // Files.readString decodes UTF-8; a missing file throws an IOException, not an
                // IllegalArgumentException, so main does not turn it into a usage message.
                ssl.setSecureProperty("ssl.ca.cert.value", Files.readString(Path.of(tls)));
            }
            cfg.updateHandler(ssl);
        }
        // As the connection page does: the auth model takes the credentials and saves them back.
        AuthModelDatabaseNative<AuthModelDatabaseNativeCredentials> model =
            (AuthModelDatabaseNative<AuthModelDatabaseNativeCredentials>) AuthModelRegistry.getInstance().getAuthModel(cfg.getAuthModelId());
        // Credentials are loaded and then saved back through the model chosen above; the unchecked
        // cast needs the model registered under that id to be an AuthModelDatabaseNative.
        model.saveCredentials(container, cfg, model.loadCredentials(container, cfg));
        return container;
    }

    /**
     * Always throws; the message names the bad argument and lists the usage and every provider
     * key.
     */
    private static boolean fail(String arg) {
        throw new IllegalArgumentException("Bad argument " + arg + "\nUsage: " + ExampleHost.class.getName()
            + " [--provider P] [--url URL | --host H --port P --db D] [--user U --password PW] [--auth MODEL]"
            + " [--tls CA.pem|off] [-P providerProperty=value]... [-C connectionProperty=value]...\nProviders: " + PROVIDERS.keySet());
    }

    /** Builds the connection and opens it: auth model, the provider's openDataSource, initialize. */
    public static MGDataSource connect(String... args) throws Exception {
        // Leaves all opening to the container's connect with the shared monitor and casts the data
        // source it returns.
        return (MGDataSource) configure(args).connect(MONITOR);
    }

    /**
     * Goes through the data source's container, so commands such as open, close and reconnect act
     * on the same connection a test already holds.
     */
    public static String run(MGDataSource dataSource, String line) {
        return run(dataSource.getContainer(), line);
    }

    /** Runs one command line and returns what it prints (errors as "Error: ..."). */
    public static String run(DBPDataSourceContainer container, String line) {
        try {
            // Blank lines and lines starting with '#' give empty output; other lines are stripped
            // first, so "  dbs  " reaches execute as "dbs". The cast means a container of another
            // type fails and comes back as an error string.
            return line.isBlank() || line.strip().startsWith("#") ? "" : execute((SimpleDataSourceContainer) container, line.strip());
        } catch (Throwable e) {
            // Setting the system property example.trace to true also prints the full stack trace
            // to standard error.
            if (Boolean.getBoolean("example.trace")) {
                e.printStackTrace();
            }
            StringBuilder error = new StringBuilder("Error: " + e.getMessage());
            // Appends each cause's toString, class and message, one per line; the loop stops at a
            // null cause or at one whose getCause returns itself.
            for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                error.append("\n  caused by: ").append(cause);
            }
            return error.toString();
        }
    }

    private static String execute(SimpleDataSourceContainer container, String line) throws Exception {
        // At most three pieces: command, first word, and the rest unsplit, so "add users {\"a\":
        // 1}" keeps the JSON whole in words[2]. arg is everything after the command word,
        // stripped, so "use  test" gives "test".
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? line.substring(words[0].length()).strip() : "";
        DBPConnectionConfiguration cfg = container.getConnectionConfiguration();
        DBPDataSourceProvider<?> provider = container.getDriver().getDataSourceProvider();
        StringBuilder out = new StringBuilder();
        // Only help, props, url, target, open and close work without an open data source; every
        // other word needs a connected MGDataSource.
        switch (words[0]) {
            case "help" -> out.append(HELP);
            case "props" -> {
                // One line per connection property the provider offers for this driver and
                // configuration: category / id (type) = default: display name.
                for (DBPPropertyDescriptor p : provider.getConnectionProperties(MONITOR, container.getDriver(), container, cfg)) {
                    out.append(p.getCategory()).append(" / ").append(p.getId()).append(" (").append(p.getDataType().getSimpleName())
                        .append(") = ").append(p.getDefaultValue()).append(": ").append(p.getDisplayName()).append('\n');
                }
            }
            case "url" -> out.append(provider.getConnectionURL(container.getDriver(), cfg));
            // Only providers implementing DBPInformationProvider are asked, with the key
            // "targetAddress"; for others the fixed text is printed.
            case "target" -> out.append(provider instanceof DBPInformationProvider info
                ? info.getObjectInformation(container, "targetAddress") : "The provider gives no target address");
            case "open" -> {
                // Prints the product name and version read from the info of the data source
                // connect returns.
                DBPDataSource dataSource = container.connect(MONITOR);
                out.append("Connected: ").append(dataSource.getInfo().getDatabaseProductName()).append(' ')
                    .append(dataSource.getInfo().getDatabaseProductVersion());
            }
            case "close" -> {
                // Closes the editor sessions of this container's data source, matched by identity,
                // before disconnecting; editors keyed by other data sources stay in the map.
                for (DBCExecutionContext context : EDITORS.keySet()) {
                    if (context.getDataSource() == container.getDataSource()) {
                        EDITORS.remove(context).session().close();
                    }
                }
                container.disconnect(MONITOR);
                out.append("Disconnected");
            }
            default -> {
                // A data source that is null, because the container was never opened or was
                // closed, or one that is not an MGDataSource, both give "Not connected (open)".
                if (!(container.getDataSource() instanceof MGDataSource dataSource)) {
                    throw new IllegalStateException("Not connected (open)");
                }
                connected(dataSource, line, words, arg, out);
            }
        }
        // Drops the trailing newline the listing loops leave after their last line.
        return out.toString().stripTrailing();
    }

    private static void connected(MGDataSource ds, String line, String[] words, String arg, StringBuilder out) throws Exception {
        // This one context keys EDITORS and opens every session in this method; only isolated and
        // bg open a context of their own.
        DBCExecutionContext context = ds.getDefaultContext(MONITOR, false);
        switch (words[0]) {
            case "reconnect" -> {
                // Calls invalidateContext once for every DBCInvalidatePhase, in the enum's
                // declaration order, and then lists the data source's databases.
                for (DBCInvalidatePhase phase : DBCInvalidatePhase.values()) {
                    context.invalidateContext(MONITOR, phase);
                }
                out.append("Reconnected; databases: ").append(ds.getDatabases());
            }
            case "isolated" -> isolated(ds, arg, out);
            // The query runs on a daemon thread in its own isolated context, and the command
            // returns at once; the result is printed to standard output with a "[bg]" prefix
            // whenever it finishes, so it can interleave with other output. Only Exception is
            // caught there, so an Error is not turned into text.
            case "bg" -> {
                Thread thread = new Thread(() -> {
                    StringBuilder result = new StringBuilder();
                    try {
                        isolated(ds, arg, result);
                    } catch (Exception e) {
                        result.append("Error: ").append(e.getMessage());
                    }
                    System.out.println("[bg] " + result.toString().stripTrailing());
                }, "bg-query");
                thread.setDaemon(true);
                thread.start();
                out.append("Started in the background");
            }
            // Lists the databases of the object refreshObject returns, cast to MGDataSource.
            case "refresh" -> out.append("Refreshed; databases: ").append(((MGDataSource) ds.refreshObject(MONITOR)).getDatabases());
            case "dbs" -> out.append(ds.getDatabases());
            // Only words[1] counts as the database name, and without one database() falls back to
            // the default database.
            case "colls" -> out.append(database(ds, words.length > 1 ? words[1] : null).getCollections(MONITOR));
            // One user per line; a roles suffix is added only for DocumentDB users.
            case "users" -> ds.getGlobalUsers().forEach(u -> out.append(u.getName())
                .append(u instanceof MGDocumentDBUser d ? " roles: " + d.getRoles() : "").append('\n'));
            case "types" -> ds.getLocalDataTypes().forEach(t -> out.append(t.getName()).append(" (").append(t.getJsName())
                .append(", ").append(t.getDataKind()).append(")\n"));
            case "info" -> {
                var info = ds.getInfo();
                out.append(info.getDatabaseProductName()).append(' ').append(info.getDatabaseProductVersion())
                    .append(" (version ").append(ds.getServerVersion()).append(")\ndriver: ").append(info.getDriverName())
                    .append("\ntransactions: ").append(info.supportsTransactions())
                    .append("\ndetails: ").append(info.getDatabaseProductDetails());
            }
            case "stats" -> {
                // Statistics are collected first; a database whose getStatistics is still null is
                // printed as "-".
                ds.collectObjectStatistics(MONITOR, false, true);
                for (MGDatabase db : ds.getDatabases()) {
                    Document s = db.getStatistics();
                    out.append(db.getName()).append(": ").append(s == null ? "-" : "collections=" + s.get("collections")
                        + " objects=" + s.get("objects") + " dataSize=" + s.get("dataSize") + " storageSize=" + s.get("storageSize")).append('\n');
                }
            }
            // ops and kill both list the server session manager's sessions inside one UTIL
            // session. ops prints each id with its active query; kill compares each id's string
            // form with arg and calls alterSession with empty options on every match.
            case "ops", "kill" -> {
                @SuppressWarnings("unchecked")
                DBAServerSessionManager<DBAServerSession> manager = ds.getAdapter(DBAServerSessionManager.class);
                try (DBCSession session = context.openSession(MONITOR, DBCExecutionPurpose.UTIL, "Server operations")) {
                    for (DBAServerSession op : manager.getSessions(session, Map.of())) {
                        if (words[0].equals("ops")) {
                            out.append(op.getSessionId()).append(": ").append(op.getActiveQuery()).append('\n');
                        } else if (String.valueOf(op.getSessionId()).equals(arg)) {
                            manager.alterSession(session, op, Map.of());
                            out.append("Killed ").append(arg);
                        }
                    }
                }
                // Only a match writes to out, so an empty out after kill means no session id
                // equalled arg.
                if (words[0].equals("kill") && out.isEmpty()) {
                    out.append("No operation ").append(arg);
                }
            }
            case "use" -> {
                // database(ds, arg) throws for an unknown name before anything changes; an empty
                // arg resolves to the current default database and sets it again.
                ds.getExecutionContext().setDefaultCatalog(MONITOR, database(ds, arg), null);
                // The script's "db" is bound to the database it started in: a new script starts.
                Editor editor = EDITORS.remove(context);
                if (editor != null) {
                    editor.session().close();
                }
                out.append("Default database: ").append(ds.getDefaultDatabase());
            }
            case "read" -> read(ds, context, arg, out);
            case "add", "replace", "remove" -> editDocument(ds, context, words, out);
            case "value" -> {
                // The type is required and the text may be empty.
                if (words.length < 2) {
                    throw new IllegalArgumentException("value TYPE TEXT; see types");
                }
                // Matches type names case-insensitively, and the first match wins.
                MGDataType type = ds.getLocalDataTypes().stream().filter(t -> t.getName().equalsIgnoreCase(words[1])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown type " + words[1] + "; see types"));
                String text = words.length > 2 ? words[2] : "";
                // Text starting with '{' or '[' is parsed as JSON by wrapping it as the field v of
                // a document and taking v back, so "[1, 2]" parses as {"v": [1, 2]} and yields the
                // list; any other text stays a plain String.
                Object source = text.startsWith("{") || text.startsWith("[") ? ds.deserializeDocument(new StringReader("{\"v\": " + text + "}")).get("v") : text;
                DBDValueHandler handler = DBUtils.findValueHandler(ds, type);
                try (DBCSession session = context.openSession(MONITOR, DBCExecutionPurpose.UTIL, "Edit value")) {
                    // The converted value is shown with the handler's class, the value's class,
                    // its UI and EDIT display strings, and a one-line JSON form for documents.
                    Object value = handler.getValueFromObject(session, type, source, false, true);
                    out.append(handler.getClass().getSimpleName()).append(" -> ").append(value == null ? "null" : value.getClass().getSimpleName())
                        .append("\nUI:   ").append(handler.getValueDisplayString(type, value, DBDDisplayFormat.UI))
                        .append("\nEDIT: ").append(handler.getValueDisplayString(type, value, DBDDisplayFormat.EDIT));
                    if (value instanceof MGDocument document) {
                        out.append("\nJSON: ").append(json(document));
                    }
                }
            }
            case "begin", "commit", "rollback" -> {
                // The default context must also be a DBCTransactionManager. begin only turns
                // auto-commit off, commit and rollback act through a UTIL session, and nothing
                // here turns auto-commit back on.
                DBCTransactionManager txn = (DBCTransactionManager) context;
                try (DBCSession session = context.openSession(MONITOR, DBCExecutionPurpose.UTIL, words[0])) {
                    switch (words[0]) {
                        case "begin" -> txn.setAutoCommit(MONITOR, false);
                        case "commit" -> txn.commit(session);
                        default -> txn.rollback(session, null);
                    }
                }
                out.append(words[0]).append(" done; auto-commit: ").append(txn.isAutoCommit());
            }
            case "createdb", "dropdb", "createcoll", "renamecoll", "dropcoll", "createuser", "updateuser" -> edit(ds, words, out);
            default -> {
                // Any other line is a query: the first one on a context opens a USER session and a
                // new script context, and later lines reuse both, so script variables persist
                // until close or use removes the editor.
                Editor editor = EDITORS.computeIfAbsent(context, c -> new Editor(c.openSession(MONITOR, DBCExecutionPurpose.USER, "Query editor"), new DBCScriptContext()));
                query(editor.session(), editor.script(), line, out);
            }
        }
    }

    /**
     * A null or empty name means the current default database; an unknown name throws, and the
     * message tells the user to run dbs.
     */
    private static MGDatabase database(MGDataSource ds, String name) throws Exception {
        MGDatabase db = ds.getDatabase(name == null || name.isEmpty() ? ds.getDefaultDatabase() : name);
        if (db == null) {
            throw new IllegalArgumentException("No database " + (name == null ? ds.getDefaultDatabase() : name) + "; see dbs");
        }
        return db;
    }

    /**
     * Collections are always looked up in the default database, so use decides where read, add,
     * replace, remove and the collection edits act.
     */
    private static MGCollection collection(MGDataSource ds, String name) throws Exception {
        MGCollection collection = database(ds, null).getCollection(MONITOR, name);
        if (collection == null) {
            throw new IllegalArgumentException("No collection " + name + " in " + ds.getDefaultDatabase() + "; see colls");
        }
        return collection;
    }

    /** read COLL [where COND] [order FIELD [desc]]... [limit N]: through readData and a data filter. */
    private static void read(MGDataSource ds, DBCExecutionContext context, String spec, StringBuilder out) throws Exception {
        // The lookahead keeps the keywords: "users where age > 3 order name desc limit 5" splits
        // into "users", "where age > 3", "order name desc" and "limit 5". Any of the three words
        // followed by whitespace starts a new clause, even inside a condition.
        String[] parts = spec.split("\\s+(?=(where|order|limit)\\s)");
        MGCollection collection = collection(ds, parts[0].strip());
        DBDDataFilter filter = new DBDDataFilter();
        // Stays 0 when no limit clause is given, and is passed as readData's row count.
        long limit = 0;
        for (int i = 1; i < parts.length; i++) {
            String[] clause = parts[i].strip().split("\\s+", 2);
            // Every clause after the first begins with where, order or limit, so the default
            // branch only handles order.
            switch (clause[0]) {
                case "where" -> filter.setWhere(clause[1]);
                case "limit" -> limit = Long.parseLong(clause[1].strip());
                default -> {
                    String[] order = clause[1].strip().split("\\s+");
                    DBDAttributeConstraint constraint = new DBDAttributeConstraint(order[0]);
                    // Each order clause takes the next position, so "order a order b desc" sorts
                    // by a first, then by b descending.
                    constraint.setOrderPosition(filter.getConstraints().size() + 1);
                    constraint.setOrderDescending(order.length > 1 && order[1].equalsIgnoreCase("desc"));
                    filter.addConstraint(constraint);
                }
            }
        }
        try (DBCSession session = context.openSession(MONITOR, DBCExecutionPurpose.USER, "Read " + collection.getName());
             DBCStatement statement = collection.readData(session, filter, 0, limit)) {
            out.append(statement.getQueryString()).append('\n');
            printResults(session, statement, out);
        }
    }

    /** add / replace / remove COLL JSON: the collection's DBSDataManipulator methods with the parsed document. */
    private static void editDocument(MGDataSource ds, DBCExecutionContext context, String[] words, StringBuilder out) throws Exception {
        // words[2] is the rest of the line, so the JSON may contain spaces.
        if (words.length < 3) {
            throw new IllegalArgumentException(words[0] + " COLL JSON");
        }
        MGCollection collection = collection(ds, words[1]);
        Map<String, Object> parsed = ds.deserializeDocument(new StringReader(words[2]));
        // The parsed map is unwrapped into a BSON Document, with no field name, and wrapped as an
        // MGDocument for the data manipulator calls.
        MGDocument document = new MGDocument(ds, (Document) MGUtils.unwrapMongoValue(ds, (String) null, parsed));
        // The collection's single document attribute. For replace it serves as both the update and
        // the key attributes, with the same document as the new value and the key.
        DBSAttributeBase[] attributes = {collection.getDocumentAttribute()};
        try (DBCSession session = context.openSession(MONITOR, DBCExecutionPurpose.USER, words[0] + " document")) {
            long count = switch (words[0]) {
                case "add" -> collection.insertData(session, attributes, new Object[] {document});
                case "replace" -> collection.updateData(session, attributes, attributes, new Object[] {document, document});
                default -> collection.deleteData(session, attributes, new Object[] {document});
            };
            // The count is what insertData, updateData or deleteData returned.
            out.append(count).append(" document(s) ").append(words[0].equals("add") ? "added" : words[0].equals("replace") ? "replaced" : "removed");
        }
    }

    /** Database, collection and user changes: the object managers queue commands, the command context saves them. */
    private static void edit(MGDataSource ds, String[] words, StringBuilder out) throws Exception {
        // Rejoins words[1] and words[2] and splits on whitespace, since execute split the line
        // only into three; "createuser bob pw read@test" gives ["bob", "pw", "read@test"].
        String[] args = words.length > 1 ? (words[1] + (words.length > 2 ? " " + words[2] : "")).split("\\s+") : new String[0];
        if (args.length == 0) {
            throw new IllegalArgumentException(words[0] + " needs a name; see help");
        }
        // A fresh command context for each line: the managers only queue commands into it, and
        // saveChanges below runs them.
        DBECommandContext commands = new DBECommandContext();
        switch (words[0]) {
            // New databases are created under the data source and new collections in the default
            // database, with no object to copy from, and then named.
            case "createdb" -> DATABASE_MANAGER.createNewObject(MONITOR, commands, ds, null, Map.of()).setName(args[0]);
            case "dropdb" -> DATABASE_MANAGER.deleteObject(commands, database(ds, args[0]), Map.of());
            case "createcoll" -> COLLECTION_MANAGER.createNewObject(MONITOR, commands, database(ds, null), null, Map.of()).setName(args[0]);
            case "renamecoll" -> COLLECTION_MANAGER.renameObject(commands, collection(ds, args[0]), Map.of(), args[1]);
            case "dropcoll" -> COLLECTION_MANAGER.deleteObject(commands, collection(ds, args[0]), Map.of());
            case "createuser" -> {
                // Stops before anything is queued when the creator cannot create users on this
                // data source.
                if (!USER_CREATOR.canCreateObject(ds)) {
                    throw new IllegalStateException("User creation is not supported by this connection");
                }
                MGDocumentDBUser dbUser = (MGDocumentDBUser) USER_CREATOR.createNewObject(MONITOR, commands, ds, null, Map.of());
                dbUser.setName(args[0]);
                // A missing password is set as null and missing roles as the empty string.
                dbUser.setPassword(args.length > 1 ? args[1] : null);
                dbUser.setRoles(args.length > 2 ? args[2] : "");
            }
            default -> {
                // Only a DocumentDB user can be updated. After the name, each key=value sets the
                // password when the key is "password" and the roles for any other key; "updateuser
                // bob password=x roles=read@db" reports ["password", "roles"] as changed.
                MGUser user = ds.getGlobalUser(args[0]);
                if (!(user instanceof MGDocumentDBUser dbUser)) {
                    throw new IllegalArgumentException("No DocumentDB user " + args[0] + "; see users");
                }
                List<String> changed = new ArrayList<>();
                for (int i = 1; i < args.length; i++) {
                    String[] kv = args[i].split("=", 2);
                    if (kv[0].equals("password")) {
                        dbUser.setPassword(kv[1]);
                    } else {
                        dbUser.setRoles(kv[1]);
                    }
                    changed.add(kv[0]);
                }
                USER_MANAGER.updateObject(commands, dbUser, changed.toArray(String[]::new));
            }
        }
        // Titles are read before saveChanges, so the output names the commands that were queued.
        String titles = commands.getCommands().stream().map(c -> c.getTitle()).toList().toString();
        commands.saveChanges(MONITOR, Map.of());
        out.append("Saved ").append(titles);
    }

    private static void isolated(MGDataSource ds, String query, StringBuilder out) throws Exception {
        // Each call gets a new context derived from the data source's execution context and a new
        // script context, so no script variables carry over; the finally closes the context even
        // when the query fails.
        DBCExecutionContext context = ds.openIsolatedContext(MONITOR, "Isolated query", ds.getExecutionContext());
        try {
            out.append("(isolated context ").append(context.getContextName()).append(")\n");
            try (DBCSession session = context.openSession(MONITOR, DBCExecutionPurpose.USER, "Isolated query")) {
                query(session, new DBCScriptContext(), query, out);
            }
        } finally {
            context.close();
        }
    }

    /** A JavaScript or SQL query: read through its query container, as the host's editor does. */
    private static void query(DBCSession session, DBCScriptContext script, String query, StringBuilder out) throws Exception {
        // Runs through QueryContainer.readData with no filter and no limits; the caller closes the
        // statement. Statement warnings are printed one per line before the results.
        try (DBCStatement statement = new QueryContainer(session.getDataSource(), query, script).readData(session, null, 0, 0)) {
            Throwable[] output = statement.getStatementWarnings();
            if (output != null) {
                for (Throwable message : output) {
                    out.append(message.getMessage()).append('\n');
                }
            }
            printResults(session, statement, out);
        }
    }

    /** The query editor of a connection: one user session and one script for all its queries, so JS variables live on. */
    private record Editor(DBCSession session, DBCScriptContext script) {
    }

    /** A typed query as a data container: prepared in the session, it is its statement's source. */
    private record QueryContainer(DBPDataSource getDataSource, String getName, DBCScriptContext getScriptContext) implements DBSDataContainer, DBCExecutionSource {
        @Override
        public DBSDataContainer getDataContainer() {
            // The record is its own data container.
            return this;
        }

        @Override
        public DBCStatement readData(DBCSession session, DBDDataFilter dataFilter, long firstRow, long maxRows) throws DBCException {
            // The query text, held in the getName component, is prepared as a SCRIPT statement.
            // Linking this record as the statement source before executeStatement gives the
            // statement access to the record's getScriptContext; the statement comes back already
            // executed.
            DBCStatement statement = session.prepareStatement(DBCStatementType.SCRIPT, getName, false, false, false);
            statement.setStatementSource(this);
            statement.setLimit(firstRow, maxRows);
            statement.executeStatement();
            return statement;
        }
    }

    /** Rows through the value handlers: each field's display string, and documents through serializeDocument. */
    private static void printResults(DBCSession session, DBCStatement statement, StringBuilder out) throws Exception {
        MGDataSource ds = (MGDataSource) session.getDataSource();
        // Three outcomes: rows from a result set, an update count of 0 or more, or "Done" when
        // neither applies.
        if (statement.hasResultSet()) {
            int rows = 0;
            try (DBCResultSet resultSet = statement.openResultSet()) {
                while (resultSet.nextRow()) {
                    Object raw = resultSet.getAttributeValue(0);
                    // The raw first attribute picks the type: a Map gets ds.getLocalDataType(2),
                    // and any other value is wrapped and typed through typeOf; the handler for
                    // that type then fetches column 0.
                    MGDataType type = raw instanceof Map ? ds.getLocalDataType(2) : typeOf(ds, MGUtils.wrapMongoValue(ds, raw, null));
                    DBDValueHandler handler = DBUtils.findValueHandler(ds, type);
                    Object value = handler.fetchValueObject(session, resultSet, type, 0);
                    out.append('#').append(++rows).append(' ');
                    // Documents print each root field as key=UI display string, joined by " | ",
                    // then their one-line JSON; other values print one display string.
                    if (value instanceof MGDocument document) {
                        String sep = "";
                        for (Map.Entry<String, Object> field : document.getRootNode().getRawValue().entrySet()) {
                            MGDataType fieldType = typeOf(ds, field.getValue());
                            out.append(sep).append(field.getKey()).append('=').append(DBUtils.findValueHandler(ds, fieldType)
                                .getValueDisplayString(fieldType, field.getValue(), DBDDisplayFormat.UI));
                            sep = " | ";
                        }
                        out.append('\n').append(json(document)).append('\n');
                    } else {
                        out.append(handler.getValueDisplayString(type, value, DBDDisplayFormat.UI)).append('\n');
                    }
                }
            }
            // The count of rows printed, 0 when the result set was empty.
            out.append(rows).append(" row(s)");
        } else if (statement.getUpdateRowCount() >= 0) {
            out.append(statement.getUpdateRowCount()).append(" row(s) affected");
        } else {
            out.append("Done");
        }
    }

    /** The document's JSON through serializeDocument, on one line. */
    private static String json(MGDocument document) {
        StringWriter json = new StringWriter();
        document.serializeDocument(MONITOR, json);
        // Each newline and the whitespace after it becomes one space, so "{\n  \"a\": 1\n}" prints
        // as "{ \"a\": 1 }".
        return json.toString().replaceAll("\\n\\s*", " ");
    }

    private static MGDataType typeOf(MGDataSource ds, Object wrappedValue) {
        // Resolves the value's type from the wrapped value, then looks up the matching document
        // data type on the data source.
        return ds.getDocumentDataType(MGUtils.resolveValueType(wrappedValue));
    }

    public static void main(String[] args) throws Exception {
        SimpleDataSourceContainer container;
        // Only an IllegalArgumentException from configure becomes a usage message with exit code
        // 2; any other failure leaves main as an exception.
        try {
            container = configure(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        // Opening goes through run, so a failed connection prints "Error: ..." and the read loop
        // still starts.
        System.out.println(run(container, "open"));
        System.out.println("Type help for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads UTF-8 lines until end of input and echoes each non-blank line with "> " before its
        // output; at the end it disconnects and exits with 0, which also ends any background query
        // threads.
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                System.out.println(run(container, line));
            }
        }
        container.disconnect(MONITOR);
        System.exit(0);
    }
}
