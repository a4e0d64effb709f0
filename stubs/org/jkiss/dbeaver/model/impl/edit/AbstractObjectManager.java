/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.edit;

import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

/**
 * Base of object managers: names the cache that saved changes are reflected in.
 */
public abstract class AbstractObjectManager<OBJECT_TYPE extends DBSObject> {

    /** The cache holding the object, or null when the manager keeps none. */
    public abstract DBSObjectCache<? extends DBSObject, OBJECT_TYPE> getObjectsCache(OBJECT_TYPE object);
}
