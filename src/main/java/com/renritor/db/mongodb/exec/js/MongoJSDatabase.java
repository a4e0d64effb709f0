/*
 * Exposes one MongoDB database to scripts as the shell's `db` object, mapping each @RuntimeAction
 * call onto the driver's MongoDatabase, which MGDatabase supplies for the processor's session.
 * getClientSession chooses the driver session: the MongoJSSession given at construction, or else
 * the processor session's own. Each session-aware method calls the driver with that session when
 * it is non-null and without one when it is null. The command helpers all lead to runCommand(Map),
 * which unwraps script values into a Document. The exception is adminCommand, which targets the
 * data source's admin database instead.
 */
package com.renritor.db.mongodb.exec.js;

import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.BasicDBObject;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.util.Map;

import org.bson.Document;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.meta.RuntimeAction;
import org.jkiss.utils.CommonUtils;

/**
 * MongoJS database
 */
@SuppressWarnings("unused")
public class MongoJSDatabase {
    private static final Log log = Log.getLog(MongoJSDatabase.class);

    private final MongoJSProcessor processor;
    private final MGDatabase database;
    /**
     * Null when built by the processor for the global `db`; set when obtained through
     * MongoJSSession.getDatabase, so that this database's operations run inside that session.
     */
    private final MongoJSSession jsSession;

    public MongoJSDatabase(MongoJSProcessor processor, MGDatabase database) {
        this(processor, database, null);
    }

    public MongoJSDatabase(MongoJSProcessor processor, MGDatabase database, MongoJSSession jsSession) {
        this.processor = processor;
        this.database = database;
        this.jsSession = jsSession;
    }

    /**
     * If the bound MongoJSSession has ended, its getClientSession throws IllegalStateException, so
     * every session-aware call on this database fails from then on.
     */
    ClientSession getClientSession() {
        return jsSession == null ? processor.getSession().getClientSession() : jsSession.getClientSession();
    }

    public MongoJSProcessor getProcessor() {
        return processor;
    }

    public MGDatabase getDatabase() {
        return database;
    }

    @RuntimeAction
    public Object getCollection(Object name) throws DBCException {
        // The name goes through CommonUtils.toString, so a non-string script value is used in its
        // string form; the driver collection is wrapped together with this database.
        MongoCollection<Document> collection = database.getDatabase(processor.getSession()).getCollection(CommonUtils.toString(name));
        return new MongoJSCollection(this, collection);
    }

    @RuntimeAction
    public Object getMongo() {
        // Returns the one client object owned by the processor, so every database obtained from
        // the same processor shares it.
        return processor.getJsClient();
    }

    @RuntimeAction
    public void createCollection(String name) throws DBCException {
        ClientSession clientSession = getClientSession();
        MongoDatabase mongoDatabase = database.getDatabase(processor.getSession());
        if (clientSession == null) {
            mongoDatabase.createCollection(name);
        } else {
            mongoDatabase.createCollection(clientSession, name);
        }
    }

    @RuntimeAction
    public Map<String, Object> listCommands() throws DBCException {
        // The server reply holds the commands under "commands", a document keyed by command name;
        // null if the key is absent.
        Map<String, Object> result = runCommand("listCommands");
        return (Map<String, Object>)result.get("commands");
    }

    @RuntimeAction
    public Map<String, Object> runCommand(String command) throws DBCException {
        // Builds the single-key command document, so "dbStats" becomes {dbStats: 1}; help, stats
        // and listCommands all go through here.
        return runCommand(Map.of(command, 1));
    }

    @RuntimeAction
    public Map<String, Object> runCommand(Map<String, Object> command) throws DBCException {
        ClientSession clientSession = getClientSession();
        if (clientSession == null) {
            // createBasicDocument copies the map and converts script values, such as JS arrays or
            // dates, to Java values before the driver encodes them; the driver's Document reply is
            // returned as the map.
            return database.getDatabase(processor.getSession()).runCommand(MongoJSUtils.createBasicDocument(command));
        } else {
            return getDatabase().getDatabase(processor.getSession()).runCommand(clientSession, MongoJSUtils.createBasicDocument(command));
        }
    }

    @RuntimeAction
    public Map<String, Object> adminCommand(String command) throws DBCException {
        ClientSession clientSession = getClientSession();
        if (clientSession == null) {
            // Always runs against the admin database of the data source, whatever database this
            // object wraps; currentOp uses it this way.
            return database.getDataSource().getAdminDatabase(processor.getSession()).runCommand(new BasicDBObject(command, 1));
        } else {
            MongoDatabase adminDatabase = database.getDataSource().getAdminDatabase(processor.getSession());
            return adminDatabase.runCommand(clientSession, new Document(command, 1));
        }
    }

    @RuntimeAction
    public Map<String, Object> help() throws DBCException {
        return runCommand("help");
    }

    @RuntimeAction
    public Map<String, Object> commandHelp(String command) throws DBCException {
        // Produces {command: 1, help: 1}; the command name must be the first key.
        return runCommand(new Document(command, 1).append("help", 1));
    }

    @RuntimeAction
    public MongoIterable<String> getCollectionNames() throws DBCException {
        MongoDatabase mongoDatabase = database.getDatabase(processor.getSession());
        ClientSession clientSession = getClientSession();
        if (clientSession == null) {
            return mongoDatabase.listCollectionNames();
        } else {
            return mongoDatabase.listCollectionNames(clientSession);
        }
    }

    @RuntimeAction
    public Map<String, Object> currentOp() throws DBCException {
        return adminCommand("currentOp");
    }

    @RuntimeAction
    public Map<String, Object> stats() throws DBCException {
        return runCommand("dbStats");
    }

    @RuntimeAction
    public Object eval(String script) throws DBCException {
        // The script is sent to the server as the command {eval: script}; it is not run in the
        // local script engine.
        return runCommand(Map.of("eval", script));
    }

    /**
     * Yields the admin database only when the processor's session has a client session, and throws
     * otherwise; any MongoJSSession bound to this object is not consulted.
     */
    private MongoDatabase getAdminDatabase() throws DBCException {
        ClientSession clientSession = processor.getSession().getClientSession();
        if (clientSession == null) {
            throw new DBCException("Mongo session is not supported");
        }
        return getDatabase().getDataSource().getAdminDatabase(processor.getSession());
    }

    /**
     * A non-Map argument raises DBCException. The command starts with the createUser key followed
     * by the user name, then writeConcern, digestPassword and the known fields in a fixed order.
     * Keys other than these and "user" and "passwordDigestor" are not sent.
     */
    public Map<String, Object> createUser(Object userObj, Object writeConcernObj) throws DBCException {
        if (userObj instanceof Map) {
            Map<String, Object> userData = (Map<String, Object>)MongoJSUtils.unwrapObject(userObj);
            Object userName = userData.get("user");
            BasicDBObject createUserCommand = new BasicDBObject("createUser", userName);

            // Password digestor
            Object passwordDigestor = userData.get("passwordDigestor");
            // A passwordDigestor of "server" gives 1 and any other string gives 0, while a missing
            // or non-string value gives null, so digestPassword is left out.
            Integer digestPassword = !(passwordDigestor instanceof String) ? null : Integer.valueOf(passwordDigestor.equals("server") ? 1 : 0);

            if (writeConcernObj != null) {
                createUserCommand.append("writeConcern", writeConcernObj);
            }
            if (digestPassword != null) {
                createUserCommand.append("digestPassword", digestPassword);
            }

            // Fields with null or absent values are skipped, so for example {user: "u", pwd: "p"}
            // yields {createUser: "u", pwd: "p"}.
            String[] knownFields = new String[]{"pwd", "customData", "roles", "authenticationRestrictions", "mechanisms"};
            for (String field : knownFields) {
                Object value = userData.get(field);
                if (value != null) {
                    createUserCommand.append(field, value);
                }
            }

            // toMap keeps the insertion order, so createUser stays the first key, which is the key
            // the server reads as the command name.
            return runCommand(createUserCommand.toMap());
        } else {
            throw new DBCException("Invalid argument for createUser command");
        }
    }

    /**
     * With a null write concern the command has no writeConcern key.
     */
    public Map<String, Object> createUser(Object user) throws DBCException {
        return createUser(user, null);
    }

}
