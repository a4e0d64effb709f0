/*
 * Lists and ends operations running on the server for the server-session view. getSessions runs
 * currentOp on the admin database and wraps each reported operation, and alterSession sends killOp
 * with that operation's id. The options map is never read. Driver errors in both calls are
 * rethrown as DBException.
 */
package com.renritor.db.mongodb.model;

import com.renritor.db.mongodb.exec.MGSession;
import com.mongodb.MongoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.admin.sessions.DBAServerSession;
import org.jkiss.dbeaver.model.admin.sessions.DBAServerSessionManager;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * Server operations: listed with currentOp (one per "inprog" entry) and ended with killOp.
 */
public class MGOperationManager implements DBAServerSessionManager<MGOperationManager.MGOperation> {

    private final MGDataSource dataSource;

    public MGOperationManager(MGDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public MGDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public List<MGOperation> getSessions(DBCSession session, Map<String, Object> options) throws DBException {
        try {
            Document result = dataSource.getAdminDatabase((MGSession) session).runCommand(new Document("currentOp", 1));
            List<MGOperation> operations = new ArrayList<>();
            // A reply without inprog gives an empty list; the list is rebuilt from the server on
            // every call.
            for (Document operation : result.getList("inprog", Document.class, List.of())) {
                operations.add(new MGOperation(operation));
            }
            return operations;
        } catch (MongoException e) {
            throw new DBException("Error reading server operations", e);
        }
    }

    @Override
    public void alterSession(DBCSession session, MGOperation operation, Map<String, Object> options) throws DBException {
        try {
            // The id is sent exactly as currentOp reported it, without conversion.
            dataSource.getAdminDatabase((MGSession) session).runCommand(new Document("killOp", 1).append("op", operation.getSessionId()));
        } catch (MongoException e) {
            throw new DBException("Error killing operation " + operation.getSessionId(), e);
        }
    }

    /**
     * One operation in progress, as currentOp describes it.
     */
    public static class MGOperation implements DBAServerSession {

        private final Document info;

        public MGOperation(Document info) {
            this.info = info;
        }

        @Override
        public Object getSessionId() {
            // The raw opid value from the server, or null when the entry has none.
            return info.get("opid");
        }

        @Override
        public String getActiveQuery() {
            Object command = info.get("command");
            // Null when the entry has no command, or when the command is not a document.
            return command instanceof Document ? ((Document) command).toJson() : null;
        }

        @Override
        public String toString() {
            // The whole currentOp entry as JSON.
            return info.toJson();
        }
    }
}
