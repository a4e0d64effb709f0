/*
 * Represents one database by name on the connected server. Its collections sit in a per-database
 * cache that is filled the first time all of them are requested, through listCollectionNames in a
 * metadata session, and kept sorted by name. addCollectionToCache and removeCollectionFromCache
 * keep the cache in step with created or dropped collections without contacting the server.
 * Statistics are fetched only when readStatistics is called, and getStatistics returns the last
 * result.
 */
package com.renritor.db.mongodb.model;

import com.renritor.db.mongodb.exec.MGSession;
import com.mongodb.MongoException;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.Document;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.cache.BasicObjectCache;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;

/**
 * A database (catalog) of a MongoDB server. Collections are listed with listCollectionNames.
 */
public class MGDatabase implements DBSCatalog, DBPNamedObject2 {

    private final MGDataSource dataSource;
    private String name;
    private final CollectionCache collectionCache = new CollectionCache();
    /**
     * Null until readStatistics succeeds; after that it holds the last dbStats result.
     */
    private Document statistics;

    public MGDatabase(MGDataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public MGDataSource getDataSource() {
        return dataSource;
    }

    public MongoDatabase getDatabase(MGSession session) throws DBCException {
        // Resolved each call by the current name, through the client of the session's execution
        // context.
        return session.getExecutionContext().getClient().getDatabase(name);
    }

    public CollectionCache getCollectionCache() {
        return collectionCache;
    }

    @Association
    public Collection<MGCollection> getCollections(DBRProgressMonitor monitor) throws DBException {
        return collectionCache.getAllObjects(monitor, this);
    }

    @Nullable
    public MGCollection getCollection(DBRProgressMonitor monitor, String collectionName) throws DBException {
        // Null when no collection of that name exists.
        return collectionCache.getObject(monitor, this, collectionName);
    }

    public void addCollectionToCache(String collectionName) {
        // Marked persisted, as it already exists on the server; nothing is sent to the server.
        collectionCache.cacheObject(new MGCollection(this, collectionName, true));
    }

    public void removeCollectionFromCache(String collectionName) {
        MGCollection collection = collectionCache.getCachedObject(collectionName);
        // An unknown name leaves the cache unchanged.
        if (collection != null) {
            collectionCache.removeObject(collection);
        }
    }

    /**
     * Reads the dbStats of this database; null until read.
     */
    public Document getStatistics() {
        // Returns the stored result only and never contacts the server.
        return statistics;
    }

    public void readStatistics(DBRProgressMonitor monitor) throws DBException {
        try (MGSession session = (MGSession) DBUtils.openMetaSession(monitor, dataSource, "Read database statistics")) {
            // The session is closed by the try block; on a MongoException the earlier statistics
            // stay in place.
            statistics = getDatabase(session).runCommand(new Document("dbStats", 1));
        } catch (MongoException e) {
            throw new DBException("Error reading statistics of database '" + name + "'", e);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public class CollectionCache extends BasicObjectCache<MGDatabase, MGCollection> {
        @NotNull
        @Override
        public List<MGCollection> getAllObjects(@NotNull DBRProgressMonitor monitor, @NotNull MGDatabase database) throws DBException {
            // Once the cache is complete, later calls return it without contacting the server.
            if (isFullyCached()) {
                return getCachedObjects();
            }
            List<MGCollection> collections = new ArrayList<>();
            try (MGSession session = (MGSession) DBUtils.openMetaSession(monitor, dataSource, "Read collections")) {
                for (String collectionName : getDatabase(session).listCollectionNames()) {
                    collections.add(new MGCollection(MGDatabase.this, collectionName, true));
                }
            } catch (MongoException e) {
                throw new DBException("Error reading collections of database '" + name + "'", e);
            }
            // String.compareTo is case-sensitive, so "Orders" sorts before "archive".
            collections.sort((c1, c2) -> c1.getName().compareTo(c2.getName()));
            // Reached only when the listing succeeded; on an error the cache stays unfilled and
            // the next call lists again.
            setCache(collections);
            return getCachedObjects();
        }
    }
}
