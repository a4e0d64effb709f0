/*
 * Acts as the client object seen by scripts run through a MongoJSProcessor, exposing methods
 * marked as runtime actions. Database lookups go through the processor's session and data source,
 * and getDB wraps the result in a MongoJSDatabase tied to the same processor. Sessions are opened
 * on the execution context's driver client and handed to the processor as well as returned. The
 * read preference, write concern, causal consistency, change stream and getDBs calls only log a
 * warning and return null, an empty array or nothing.
 */
package com.renritor.db.mongodb.exec.js;

import com.renritor.db.mongodb.model.MGDataSourceDocumentDB;
import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.ClientSessionOptions;
import com.mongodb.client.MongoClient;

import java.util.Map;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.meta.RuntimeAction;

public class MongoJSClient {
    private static final Log log = Log.getLog(MongoJSClient.class);
    private final MongoJSProcessor jsProcessor;

    public MongoJSClient(MongoJSProcessor jsProcessor) {
        this.jsProcessor = jsProcessor;
    }

    @RuntimeAction
    public Object getDBNames() {
        // Returns an Object array of database names, in the order the data source lists the
        // databases.
        return jsProcessor.getSession().getDataSource().getDatabases().stream()
            .map(MGDatabase::getName)
            .toArray();
    }

    @RuntimeAction
    public Object getDB(String dbname) {
        return new MongoJSDatabase(jsProcessor, jsProcessor.getDatabase(dbname));
    }

    @RuntimeAction
    public Object getDBs() {
        log.warn("getDBs(..) is not supported");
        return new Object[0];
    }

    @RuntimeAction
    public Object getReadPrefMode() {
        log.warn("getReadPrefMode(..) is not supported");
        return null;
    }

    @RuntimeAction
    public Object getReadPrefTagSet() {
        log.warn("getReadPrefTagSet(..) is not supported");
        return null;
    }

    @RuntimeAction
    public Object getWriteConcern() {
        log.warn("getWriteConcern(..) is not supported");
        return null;
    }

    @RuntimeAction
    public void setCausalConsistency(Object value) {
        log.warn("setCausalConsistency(..) is not supported");
    }

    @RuntimeAction
    public void setReadPref(Object mode, Object tagSet, Object hedgeOptions) {
        log.warn("setReadPref(..) is not supported");
    }

    @RuntimeAction
    public void setWriteConcern(Object arg) {
        log.warn("setWriteConcern(..) is not supported");
    }

    @RuntimeAction
    public MongoJSSession startSession() {
        return startSession(null);
    }

    @RuntimeAction
    public MongoJSSession startSession(Map<String, Object> options) {
        ClientSessionOptions.Builder builder = ClientSessionOptions.builder()
            .causallyConsistent(!(jsProcessor.getSession().getDataSource() instanceof MGDataSourceDocumentDB));
        if (options != null) {
            // Any option key other than causalConsistency fails the call before a session is
            // opened; for example, {causalConsistency: true, retry: 1} throws on retry.
            for(String key: options.keySet()) {
                if (!"causalConsistency".equals(key)) {
                    throw new IllegalArgumentException("Unsupported session option: " + key);
                }
            }
            Object value = options.get("causalConsistency");
            // A null or absent value keeps the default; a non-Boolean value is rejected.
            if (value != null) {
                if (value instanceof Boolean) {
                    builder.causallyConsistent((Boolean) value);
                } else {
                    throw new IllegalArgumentException("causalConsistency must be a boolean");
                }
            }
        }
        MongoClient client = jsProcessor.getSession().getExecutionContext().getClient();
        // Checked before starting a driver session, since a null client means there is no live
        // connection.
        if (client == null) {
            throw new IllegalStateException("Not connected to Mongo");
        }
        MongoJSSession session = new MongoJSSession(jsProcessor, client.startSession(builder.build()));
        jsProcessor.addSession(session);
        return session;
    }

    @RuntimeAction
    public Object watch(Object pipeline, Object options) {
        log.warn("watch(..) is not supported");
        return null;
    }
}
