/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.sql.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.edit.DBECommand;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEObjectMaker;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.edit.AbstractObjectManager;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

/**
 * Object manager whose changes become persist actions: createNewObject, deleteObject,
 * processObjectRename and updateObject queue a command in the context; when the context saves it,
 * the subclass adds the command's actions, each runs through executePersistAction, and the
 * manager's cache (and, on rename, the object's name) is updated.
 */
public abstract class SQLObjectEditor<OBJECT_TYPE extends DBSObject, CONTAINER_TYPE>
    extends AbstractObjectManager<OBJECT_TYPE> implements DBEObjectMaker<OBJECT_TYPE, CONTAINER_TYPE> {

    @Override
    public boolean canCreateObject(Object container) {
        return true;
    }

    @Override
    public boolean canDeleteObject(OBJECT_TYPE object) {
        return true;
    }

    protected abstract OBJECT_TYPE createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) throws DBException;

    protected abstract void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectCreateCommand command, Map<String, Object> options) throws DBException;

    protected abstract void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectDeleteCommand command, Map<String, Object> options) throws DBException;

    protected void addObjectRenameActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectRenameCommand command, Map<String, Object> options) throws DBException {
        throw new DBException("Renaming " + command.getObject().getName() + " is not supported");
    }

    protected void addObjectModifyActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectChangeCommand command, Map<String, Object> options) throws DBException {
        throw new DBException("Changing " + command.getObject().getName() + " is not supported");
    }

    protected void validateObjectProperties(DBRProgressMonitor monitor, ObjectChangeCommand command, Map<String, Object> options) throws DBException {
    }

    @Override
    public OBJECT_TYPE createNewObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) throws DBException {
        OBJECT_TYPE object = createDatabaseObject(monitor, context, container, copyFrom, options);
        context.addCommand(new ObjectCreateCommand(object));
        return object;
    }

    @Override
    public void deleteObject(DBECommandContext commandContext, OBJECT_TYPE object, Map<String, Object> options) throws DBException {
        commandContext.addCommand(new ObjectDeleteCommand(object));
    }

    protected void processObjectRename(DBECommandContext commandContext, OBJECT_TYPE object, Map<String, Object> options, String newName) throws DBException {
        commandContext.addCommand(new ObjectRenameCommand(object, newName));
    }

    /** Queues the save of properties already set on the object, named by the caller. */
    public void updateObject(DBECommandContext commandContext, OBJECT_TYPE object, String... changedProperties) {
        commandContext.addCommand(new ObjectChangeCommand(object, changedProperties));
    }

    /** Runs the action's script, if any, through the session between beforeExecute and afterExecute. */
    public void executePersistAction(DBCSession session, DBECommand<OBJECT_TYPE> command, DBEPersistAction action) throws DBException {
        String script = action.getScript();
        action.beforeExecute(session);
        Exception error = null;
        if (script != null) {
            try (DBCStatement statement = session.prepareStatement(DBCStatementType.SCRIPT, script, false, false, false)) {
                statement.executeStatement();
            } catch (Exception e) {
                error = e;
            }
        }
        action.afterExecute(session, error);
        if (error != null) {
            throw error instanceof DBException dbe ? dbe : new DBException("Can't execute " + action.getTitle(), error);
        }
    }

    public abstract class ObjectCommand implements DBECommand<OBJECT_TYPE> {
        private final OBJECT_TYPE object;
        private final String verb;

        protected ObjectCommand(OBJECT_TYPE object, String verb) {
            this.object = object;
            this.verb = verb;
        }

        @Override
        public OBJECT_TYPE getObject() {
            return object;
        }

        @Override
        public String getTitle() {
            return verb + " " + object.getName();
        }

        @Override
        public void execute(DBRProgressMonitor monitor, DBCSession session, Map<String, Object> options) throws DBException {
            List<DBEPersistAction> actions = new ArrayList<>();
            addActions(monitor, session.getExecutionContext(), actions, options);
            for (DBEPersistAction action : actions) {
                executePersistAction(session, this, action);
            }
            updateModel(getObjectsCache(object));
        }

        protected abstract void addActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException;

        /** Reflects the saved change in the model; the cache is null when the manager keeps none. */
        protected void updateModel(DBSObjectCache<? extends DBSObject, OBJECT_TYPE> cache) {
        }
    }

    public class ObjectCreateCommand extends ObjectCommand {
        public ObjectCreateCommand(OBJECT_TYPE object) {
            super(object, "create");
        }

        @Override
        protected void addActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException {
            addObjectCreateActions(monitor, executionContext, actions, this, options);
        }

        @Override
        protected void updateModel(DBSObjectCache<? extends DBSObject, OBJECT_TYPE> cache) {
            if (getObject() instanceof DBPSaveableObject saveable) {
                saveable.setPersisted(true);
            }
            if (cache != null) {
                cache.cacheObject(getObject());
            }
        }
    }

    public class ObjectDeleteCommand extends ObjectCommand {
        public ObjectDeleteCommand(OBJECT_TYPE object) {
            super(object, "delete");
        }

        @Override
        protected void addActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException {
            addObjectDeleteActions(monitor, executionContext, actions, this, options);
        }

        @Override
        protected void updateModel(DBSObjectCache<? extends DBSObject, OBJECT_TYPE> cache) {
            if (cache != null) {
                cache.removeObject(getObject());
            }
        }
    }

    public class ObjectRenameCommand extends ObjectCommand {
        private final String oldName;
        private final String newName;

        public ObjectRenameCommand(OBJECT_TYPE object, String newName) {
            super(object, "rename");
            this.oldName = object.getName();
            this.newName = newName;
        }

        public String getOldName() {
            return oldName;
        }

        public String getNewName() {
            return newName;
        }

        @Override
        public String getTitle() {
            return "rename " + oldName + " to " + newName;
        }

        @Override
        protected void addActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException {
            addObjectRenameActions(monitor, executionContext, actions, this, options);
        }

        @Override
        protected void updateModel(DBSObjectCache<? extends DBSObject, OBJECT_TYPE> cache) {
            // The cache is keyed by name: the object leaves it under the old name and comes back
            // under the new one.
            if (cache != null) {
                cache.removeObject(getObject());
            }
            if (getObject() instanceof DBPNamedObject2 named) {
                named.setName(newName);
            }
            if (cache != null) {
                cache.cacheObject(getObject());
            }
        }
    }

    public class ObjectChangeCommand extends ObjectCommand {
        private final Set<String> properties;

        public ObjectChangeCommand(OBJECT_TYPE object, String... properties) {
            super(object, "update");
            this.properties = new LinkedHashSet<>(Arrays.asList(properties));
        }

        public boolean hasProperty(String name) {
            return properties.contains(name);
        }

        @Override
        public void validateCommand(DBRProgressMonitor monitor, Map<String, Object> options) throws DBException {
            validateObjectProperties(monitor, this, options);
        }

        @Override
        protected void addActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException {
            addObjectModifyActions(monitor, executionContext, actions, this, options);
        }
    }
}
