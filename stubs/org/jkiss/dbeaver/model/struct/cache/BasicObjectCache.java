/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A name-keyed cache in reading order. Subclasses read the objects in getAllObjects and store them
 * with setCache, which marks the cache full until clearCache.
 */
public abstract class BasicObjectCache<OWNER extends DBSObject, OBJECT extends DBSObject> implements DBSObjectCache<OWNER, OBJECT> {

    private final Map<String, OBJECT> objects = new LinkedHashMap<>();
    private boolean fullyCached;

    @Override
    public synchronized List<OBJECT> getCachedObjects() {
        return new ArrayList<>(objects.values());
    }

    @Override
    public synchronized OBJECT getCachedObject(String name) {
        return name == null ? null : objects.get(name);
    }

    public synchronized void setCache(List<OBJECT> newObjects) {
        objects.clear();
        for (OBJECT object : newObjects) {
            objects.put(object.getName(), object);
        }
        fullyCached = true;
    }

    @Override
    public synchronized void cacheObject(OBJECT object) {
        objects.put(object.getName(), object);
    }

    @Override
    public synchronized void removeObject(OBJECT object) {
        objects.remove(object.getName());
    }

    @Override
    public synchronized void clearCache() {
        objects.clear();
        fullyCached = false;
    }

    @Override
    public synchronized boolean isFullyCached() {
        return fullyCached;
    }
}
