/*
 * Creates and drops MongoDB databases as persist actions that do their work in afterExecute.
 * Creation refuses a name the data source already knows. It then makes the database exist on the
 * server by writing to it, since MongoDB only materialises a database once it holds data. Dropping
 * calls the driver on the database reached through the session, and the data source's database
 * cache is the one these edits update.
 */
package com.renritor.db.mongodb.edit;

import com.renritor.db.mongodb.exec.MGExecutionContext;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.jkiss.dbeaver.model.DBPDataSource;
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
 * Database manager.
 */
public class MongoDatabaseManager extends SQLObjectEditor<MGDatabase, MGDataSource> {

    @Override
    public long getMakerOptions(DBPDataSource dataSource)
    {
        return FEATURE_SAVE_IMMEDIATELY;
    }

    @Override
    public DBSObjectCache<? extends DBSObject, MGDatabase> getObjectsCache(MGDatabase object)
    {
        return object.getDataSource().getDatabaseCache();
    }

    @Override
    protected MGDatabase createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options)
    {
        // New databases start as NewDatabase; the create action reads the name again when it runs.
        return new MGDatabase((MGDataSource)container, "NewDatabase");
    }

    @Override
    protected void addObjectCreateActions(
        DBRProgressMonitor monitor,
        DBCExecutionContext executionContext,
        List<DBEPersistAction> actions,
        ObjectCreateCommand command,
        Map<String, Object> options)
    {
        actions.add(
            new DirectDatabasePersistAction("Create database") {
                @Override
                public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                    MGDatabase newDatabase = command.getObject();
                    // An existing name stops the action with an error before anything is written.
                    if (newDatabase.getDataSource().getDatabase(newDatabase.getName()) != null) {
                        throw new DBCException("Database '" + newDatabase.getName() + "' already exists");
                    }

                    // Force db creation by writing into a temporary collection and dropping it
                    MongoDatabase db = ((MGExecutionContext) executionContext).getClient().getDatabase(newDatabase.getName());
                    // A single throwaway document {"test": "test"} is written. The client used
                    // above comes from the execution context captured when the actions were built,
                    // not from the session.
                    Document testObject = new Document("test", "test");
                    MongoCollection testCollection = db.getCollection("test");
                    testCollection.insertOne(testObject);
                    testCollection.drop();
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
            new DirectDatabasePersistAction("Drop database") {
                @Override
                public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                    MGDatabase database = command.getObject();
                    // Drops the whole database, with all its collections, through the session's
                    // handle.
                    database.getDatabase((MGSession) session).drop();
                }
            });
    }

}
