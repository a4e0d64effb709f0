/*
 * Creates and updates DocumentDB users by building MongoDB command documents on the user object
 * and running them against the admin database. Each save becomes one persist action whose script
 * is only a readable preview with the password masked, while the real command runs in
 * afterExecute, which executePersistAction calls directly with no error. Only changes to roles or
 * password produce a command. Deletion is refused both in the permission check and in the action
 * builder. A successful command clears the password held on the user object.
 */
package com.renritor.db.mongodb.edit;

import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.internal.MGMessages;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.db.mongodb.model.MGDataSourceDocumentDB;
import com.renritor.db.mongodb.model.MGDocumentDBUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.MongoException;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.edit.DBECommand;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.edit.DirectDatabasePersistAction;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

/**
 * DocumentDB user manager.
 * <p>
 * User commands are run against the admin database.
 */
public class DocumentDBUserManager extends SQLObjectEditor<MGDocumentDBUser, MGDataSource> {

    /**
     * HTML escaping is off so the masked value shows as <password> rather than as escaped
     * characters, and pretty printing spreads the command over several lines in the preview.
     */
    private static final Gson COMMAND_GSON = new GsonBuilder()
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create();

    @Override
    public void executePersistAction(DBCSession session, DBECommand<MGDocumentDBUser> command, DBEPersistAction action) throws DBException {
        // The actions run their commands themselves in afterExecute.
        action.beforeExecute(session);
        // Passing null as the error is what lets the action's afterExecute run the command; the
        // preview script is never sent to the server.
        action.afterExecute(session, null);
    }

    @Override
    public long getMakerOptions(DBPDataSource dataSource) {
        return FEATURE_SAVE_IMMEDIATELY;
    }

    @Override
    public boolean canCreateObject(Object container) {
        // Only DocumentDB data sources accept new users, which also keeps the cast in
        // createDatabaseObject valid.
        return container instanceof MGDataSourceDocumentDB && super.canCreateObject(container);
    }

    @Override
    public boolean canDeleteObject(MGDocumentDBUser object) {
        return false;
    }

    @Override
    public DBSObjectCache<? extends DBSObject, MGDocumentDBUser> getObjectsCache(MGDocumentDBUser object) {
        // The raw cast adapts the data source's global users cache to the cache type this editor
        // declares.
        return (DBSObjectCache) object.getDataSource().getGlobalUsersCache();
    }

    @Override
    protected MGDocumentDBUser createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) throws DBException {
        // The new user starts with an empty name; the create command is built from this object
        // later, in addObjectCreateActions.
        return new MGDocumentDBUser((MGDataSourceDocumentDB) container, "");
    }

    @Override
    protected void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectCreateCommand command, Map<String, Object> options) throws DBException {
        MGDocumentDBUser user = command.getObject();
        addUserAction(actions, user, user.getCreateCommand(), MGMessages.action_create_user);
    }

    @Override
    protected void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectDeleteCommand command, Map<String, Object> options) throws DBException {
        // Never reached through the UI while canDeleteObject returns false, but any direct call
        // still fails.
        throw new DBException("Deleting DocumentDB users is not supported");
    }

    /**
     * Uses the same two property flags as addObjectModifyActions, so the command checked here
     * matches the one later sent; the built document itself is discarded.
     */
    @Override
    protected void validateObjectProperties(DBRProgressMonitor monitor, ObjectChangeCommand command, Map<String, Object> options)
        throws DBException {
        // Building the update command validates the changed properties.
        command.getObject().getUpdateCommand(command.hasProperty("roles"), command.hasProperty("password"));
    }

    @Override
    protected void addObjectModifyActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectChangeCommand command, Map<String, Object> options) throws DBException {
        boolean updateRoles = command.hasProperty("roles");
        boolean updatePassword = command.hasProperty("password");
        // A change to other properties alone saves nothing, because no action is added.
        if (!updateRoles && !updatePassword) {
            return;
        }
        MGDocumentDBUser user = command.getObject();
        Document commandDoc = user.getUpdateCommand(updateRoles, updatePassword);
        addUserAction(actions, user, commandDoc, MGMessages.action_update_user);
    }

    private void addUserAction(List<DBEPersistAction> actions, MGDocumentDBUser user, Document commandDoc, String taskTitle) {
        // The UI preview must not reveal a password. The executor receives the original command.
        Document commandPreview = new Document(commandDoc);
        // new Document(commandDoc) copies the top-level entries, so replacing pwd here leaves the
        // command that will run unchanged; only a top-level pwd key is masked.
        if (commandPreview.containsKey("pwd")) {
            commandPreview.put("pwd", "<password>");
        }
        // For example, a command holding pwd yields a script like
        // db.getSiblingDB("admin").runCommand({ ... "pwd": "<password>" ... }); for the save
        // preview.
        String script = "db.getSiblingDB(\"admin\").runCommand(" + COMMAND_GSON.toJson(commandPreview) + ");";
        actions.add(new DirectDatabasePersistAction(taskTitle) {
            @Override
            public String getScript() {
                return script;
            }

            @Override
            public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                // A reported error skips the command entirely.
                if (error != null) {
                    return;
                }
                try {
                    // The original commandDoc, carrying the real password, is what runs on the
                    // admin database.
                    user.getDataSource().getAdminDatabase((MGSession) session).runCommand(commandDoc);
                    // Reached only when the command succeeds, so a failed save keeps the entered
                    // password on the object.
                    user.setPassword(null);
                } catch (MongoException e) {
                    // Driver errors are wrapped together with the session's execution context.
                    throw new DBCException("Can't save DocumentDB user", e, session.getExecutionContext());
                }
            }
        });
    }

}
