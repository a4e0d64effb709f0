/*
 * Creates, drops and renames MongoDB collections through the driver, with each change queued as a
 * persist action that does its work in afterExecute. None of the actions override the script, so
 * the work is done directly on the database reached through the session. Collection names are read
 * from the command object when the action executes, and renames look the collection up by the old
 * name recorded in the rename command. Edits update the owning database's collection cache, and
 * rename is offered only when the data source reports support for it.
 */
package com.renritor.db.mongodb.edit;

import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.CreateCollectionOptions;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEObjectRenamer;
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
 * Collection manager.
 */
public class MongoCollectionManager extends SQLObjectEditor<MGCollection, MGDatabase> implements DBEObjectRenamer<MGCollection> {

    @Override
    public long getMakerOptions(DBPDataSource dataSource) {
        return FEATURE_SAVE_IMMEDIATELY;
    }

    @Override
    public DBSObjectCache<? extends DBSObject, MGCollection> getObjectsCache(MGCollection object) {
        return object.getDatabase().getCollectionCache();
    }

    @Override
    protected MGCollection createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) {
        // The create action uses whatever name the object holds when it runs, starting from
        // NewCollection.
        return new MGCollection((MGDatabase) container, "NewCollection", false);
    }

    @Override
    protected void addObjectCreateActions(
        DBRProgressMonitor monitor,
        DBCExecutionContext executionContext,
        List<DBEPersistAction> actions,
        ObjectCreateCommand command,
        Map<String, Object> options)
    {
        // Create collection
        actions.add(
            new DirectDatabasePersistAction("Create collection") {
                @Override
                public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                    // The object is read at execution time, so its current name, not the name it
                    // had when queued, is the one created.
                    final MGCollection collection = command.getObject();

                    // No options are set, so the server's defaults apply to the new collection.
                    CreateCollectionOptions colOptions = new CreateCollectionOptions();

                    collection.getDatabase().getDatabase((MGSession) session).createCollection(
                        collection.getName(),
                        colOptions
                    );
                }
            });
    }

    @Override
    protected void addObjectDeleteActions(
        DBRProgressMonitor monitor,
        DBCExecutionContext executionContext,
        List<DBEPersistAction> actions,
        ObjectDeleteCommand command,
        Map<String, Object> options)
    {
        actions.add(
            new DirectDatabasePersistAction("Drop collection " + command.getObject().getFullyQualifiedName(DBPEvaluationContext.UI)) {
                @Override
                public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                    final MGCollection collection = command.getObject();
                    // Drops through the driver collection handle obtained for this session.
                    collection.getMongoCollection((MGSession)session).drop();
                }
            });
    }

    @Override
    public void renameObject(DBECommandContext commandContext, MGCollection object, Map<String, Object> options, String newName) throws DBException {
        // Renaming goes through the inherited processObjectRename with the same context, options
        // and new name.
        processObjectRename(commandContext, object, options, newName);
    }

    @Override
    public boolean canRenameObject(MGCollection object) {
        // The answer comes from the data source, so rename is not offered where it reports false.
        return object.getDataSource().supportsCollectionRename();
    }

    @Override
    protected void addObjectRenameActions(
        DBRProgressMonitor monitor,
        DBCExecutionContext executionContext,
        List<DBEPersistAction> actions,
        ObjectRenameCommand command,
        Map<String, Object> options)
    {
        actions.add(
            new DirectDatabasePersistAction("Rename collection") {
                @Override
                public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                    final MGCollection collection = command.getObject();
                    MGSession mongoSession = (MGSession) session;
                    // The collection is looked up by the old name from the command, since the
                    // object may already carry the new name.
                    MongoCollection<Document> mongoCollection = collection.getDatabase().getDatabase(mongoSession).getCollection(command.getOldName());
                    // The target namespace keeps the same database: for database shop, old name
                    // orders and new name orders2, shop.orders becomes shop.orders2.
                    mongoCollection.renameCollection(new MongoNamespace(collection.getDatabase().getName(), command.getNewName()));
                }
            });
    }
}
