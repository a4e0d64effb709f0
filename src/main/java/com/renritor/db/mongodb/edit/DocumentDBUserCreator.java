/*
 * Makes users for a connection by finding a user maker through the container's adapter and handing
 * creation to it. Without such an adapter, creation is refused. Deleting users is never allowed
 * here, and no object cache is kept, so the user that comes back is whatever the delegated maker
 * returns.
 */
package com.renritor.db.mongodb.edit;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.access.DBAUser;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEObjectMaker;
import org.jkiss.dbeaver.model.impl.edit.AbstractObjectManager;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

public class DocumentDBUserCreator extends AbstractObjectManager<DBAUser> implements DBEObjectMaker<DBAUser, DBPDataSource> {

    @Override
    public long getMakerOptions(DBPDataSource dataSource) {
        return FEATURE_SAVE_IMMEDIATELY;
    }

    @Override
    public boolean canCreateObject(Object container) {
        // Both conditions are needed for true: the container must yield a maker, and that maker
        // must itself allow creation.
        DBEObjectMaker<?, ?> userMaker = getUserMaker(container);
        return userMaker != null && userMaker.canCreateObject(container);
    }

    @Override
    public boolean canDeleteObject(DBAUser object) {
        return false;
    }

    @Override
    public DBSObjectCache<? extends DBSObject, DBAUser> getObjectsCache(DBAUser object) {
        // Returns null, so this manager offers no cache for the users it hands out.
        return null;
    }

    @Override
    public DBAUser createNewObject(
        DBRProgressMonitor monitor,
        DBECommandContext context,
        Object container,
        Object copyFrom,
        Map<String, Object> options
    ) throws DBException {
        DBEObjectMaker<?, ?> userMaker = getUserMaker(container);
        // Without an adapter there is nothing to delegate to, so creation fails with a message
        // instead of returning null.
        if (userMaker == null) {
            throw new DBException("User creation is not supported by this connection");
        }
        // getAdapter yields a wildcard-typed maker; the unchecked cast lets all five arguments be
        // passed through unchanged.
        @SuppressWarnings("unchecked")
        DBEObjectMaker<DBAUser, Object> maker = (DBEObjectMaker<DBAUser, Object>) userMaker;
        return maker.createNewObject(monitor, context, container, copyFrom, options);
    }

    @Override
    public void deleteObject(DBECommandContext commandContext, DBAUser object, Map<String, Object> options) throws DBException {
        throw new DBException("Deleting DocumentDB users is not supported");
    }

    /**
     * Containers that are not adaptable, including null, give null, which both callers treat as no
     * user support.
     */
    private DBEObjectMaker<?, ?> getUserMaker(Object container) {
        return container instanceof IAdaptable adaptable ? adaptable.getAdapter(DBEObjectMaker.class) : null;
    }
}
