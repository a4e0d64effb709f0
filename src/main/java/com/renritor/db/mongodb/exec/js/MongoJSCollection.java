/*
 * Exposes one MongoDB collection to a script runtime as an object whose methods mirror shell-style
 * collection calls: inserts, finds, updates, deletes, index management and stats. Script maps are
 * turned into BSON documents through MongoJSUtils. Most server calls first ask the owning
 * MongoJSDatabase for a client session, then use the driver overload that takes it when one is
 * present, or the plain overload otherwise. Reads return a single Document, a MongoJSCursor that
 * keeps its filter for later count and remove calls, or an open driver cursor. Several methods are
 * aliases that delegate to another method here.
 */
package com.renritor.db.mongodb.exec.js;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoNamespace;
import com.mongodb.client.ClientSession;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertManyResult;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.meta.RuntimeAction;

public class MongoJSCollection extends AbstractMap<String, Object> {

    private static final Log log = Log.getLog(MongoJSCollection.class);

    /**
     * Supplies the optional client session for server calls, the database name used when renaming,
     * and the command runner for stats.
     */
    private final MongoJSDatabase database;
    /**
     * Driver handle that all reads, writes and index commands go to; its namespace also gives
     * getName and getFullName.
     */
    private final MongoCollection<Document> collection;

    public MongoJSCollection(MongoJSDatabase database, MongoCollection<Document> collection) {
        this.database = database;
        this.collection = collection;
    }

    /**
     * Read anew on every operation rather than stored in this object; a null result sends callers
     * to the driver overloads without a session.
     */
    private ClientSession getClientSession() {
        return database.getClientSession();
    }

    /**
     * Always null, so containsKey below is always false and, together with the empty entrySet, the
     * map view of this object shows no entries.
     */
    @Override
    public Object get(Object key) {
        return null;
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return Collections.emptySet();
    }

    /**
     * Without this override AbstractMap would sum the hashes of the empty entry set and return 0
     * for every instance.
     */
    @Override
    public int hashCode() {
        return collection.hashCode();
    }

    @RuntimeAction
    public Map<String, Object> insertOne(Map<String, Object> document) {
        // Without a session the map is unwrapped and built with createBasicDocument; with one it
        // is built with createDocument. The reply carries the acknowledged flag and the inserted
        // _id passed through getObjectId.
        var session = getClientSession();
        InsertOneResult result = session == null
            ? collection.insertOne(MongoJSUtils.createBasicDocument(MongoJSUtils.unwrapMap(document)))
            : collection.insertOne(session, MongoJSUtils.createDocument(document));
        return Map.of("acknowledged", result.wasAcknowledged(), "insertedId", MongoJSUtils.getObjectId(result.getInsertedId()));
    }

    @RuntimeAction
    public Map<String, Object> insertMany(List<Map<String, Object>> documents) {
        ClientSession session = getClientSession();
        InsertManyResult result = session == null
            ? collection.insertMany(MongoJSUtils.createDocumentList(documents))
            : collection.insertMany(session, MongoJSUtils.createDocumentList(documents));

        // The driver reports inserted ids keyed by each document's position in the input list, so
        // sorting by key makes the returned list follow input order: documents A, B, C yield the
        // ids for positions 0, 1, 2 in that order, whatever order the map iterates in.
        return Map.of("acknowledged", result.wasAcknowledged(),"insertedIds", result.getInsertedIds().entrySet().stream()
            .sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).map(MongoJSUtils::getObjectId).toList()
        );
    }

    @RuntimeAction
    public Map<String, Object> insert(Map<String, Object> document) {
        return insertOne(document);
    }

    @RuntimeAction
    public Map<String, Object> insert(List<Map<String, Object>> documents) {
        return insertMany(documents);
    }

    /**
     * Always inserts and never replaces, so a document whose _id already exists fails with a
     * duplicate key error from the server. The raw InsertOneResult is returned.
     */
    public Object save(Map<String, Object> document) {
        var session = getClientSession();
        var doc = MongoJSUtils.createBasicDocument(document);
        return session == null
            ? collection.insertOne(doc)
            : collection.insertOne(session, doc);       
    }
    
    /**
     * Changes at most one matching document; with upsert true and no match, the server inserts a
     * new one instead.
     */
    public Object update(Map<String, Object> query, Map<String, Object> update, boolean upsert) {
        ClientSession session = getClientSession();
        var queryDoc = MongoJSUtils.createBasicDocument(query);
        var updateDoc = MongoJSUtils.createBasicDocument(update);
        var options = new UpdateOptions().upsert(upsert);
        return session == null 
            ? collection.updateOne(queryDoc, updateDoc, options)
            : collection.updateOne(session, queryDoc, updateDoc, options);
    }
    
    /**
     * Default UpdateOptions, so no upsert; still changes at most one document.
     */
    public UpdateResult update(Map<String, Object> query, Map<String, Object> update) {
        ClientSession session = getClientSession();
        var queryDoc = MongoJSUtils.createBasicDocument(query);
        var updateDoc = MongoJSUtils.createBasicDocument(update);
        return session == null 
            ? collection.updateOne(queryDoc, updateDoc)
            : collection.updateOne(session, queryDoc, updateDoc);
    }

    /**
     * Deletes only the first document matching the query, not every match, unlike deleteMany.
     */
    public DeleteResult remove(Map<String, Object> query) {
        ClientSession session = getClientSession();
        var queryDoc = MongoJSUtils.createBasicDocument(query);
        return session == null
            ? collection.deleteOne(queryDoc)
            : collection.deleteOne(session, queryDoc);
    }
    
    public DeleteResult delete(Map<String, Object> query) {
        return remove(query);
    }

    /**
     * The converted filter is kept on the returned cursor, so that cursor's count, one and remove
     * run against the same query.
     */
    public MongoJSCursor find(Map<String, Object> query) {
        var filter = MongoJSUtils.createBasicDocument(query);
        var result = findDocuments(filter);
        return new MongoJSCursor(result, this, filter);
    }

    /**
     * The projection shapes only this result set; the filter stored on the cursor carries no
     * projection.
     */
    public MongoJSCursor find(Map<String, Object> query, Map<String, Object> projection) {
        var filter = MongoJSUtils.createBasicDocument(query);
        var result = findDocuments(filter).projection(MongoJSUtils.createBasicDocument(projection));
        return new MongoJSCursor(result, this, filter);
    }

    public MongoJSCursor find() {
        var session = getClientSession();
        var result = session == null
            ? collection.find()
            : collection.find(session);
        // An empty Document is stored as the filter, so count and one on this cursor cover the
        // whole collection.
        return new MongoJSCursor(result, this, new Document());
    }

    /**
     * With a session each result is wrapped in a new Document; without one the driver iterable is
     * returned as is. Either way the pipeline runs only once the caller starts iterating.
     */
    public Iterable<Document> aggregate(List<Map<String, Object>> expression) {
        var session = getClientSession();
        if (session == null) {
            return collection.aggregate(MongoJSUtils.createDocumentList(expression));
        }
        return collection.aggregate(session, MongoJSUtils.createDocumentList(expression)).map(document -> new Document(document));
    }

    /**
     * Shared by the find and findOne variants so the session choice sits in one place. Returns an
     * unexecuted FindIterable that callers shape further with projection or sort.
     */
    private FindIterable<Document> findDocuments(Document filter) {
        var session = getClientSession();
        return session == null
            ? collection.find(filter)
            : collection.find(session, filter);
    }

    @SuppressWarnings("PMD.CloseResource")
    private Document getOne(FindIterable<Document> result) {
        result.limit(1);
        try (var it = result.iterator()) {
            return it.hasNext() ? it.next() : null;
        }
    }

    /**
     * No sort is given, so this is the first document in the collection's natural order, or null
     * when the collection is empty.
     */
    public Document findOne() {
        var session = getClientSession();
        var result = session == null
            ? collection.find()
            : collection.find(session);
        return getOne(result);
    }

    public Document findOne(Map<String, Object> query) {
        var result = findDocuments(MongoJSUtils.createBasicDocument(query));
        return getOne(result);
    }

    public Document findOne(Map<String, Object> query, Map<String, Object> projection) {
        var result = findDocuments(MongoJSUtils.createBasicDocument(query))
            .projection(MongoJSUtils.createBasicDocument(projection));
        return getOne(result);
    }

    /**
     * The server applies the sort before the one-document limit set in getOne, so sort {age: -1}
     * returns the match with the highest age.
     */
    public Document findOne(Map<String, Object> query, Map<String, Object> projection, Map<String, Object> sort) {
        var result = findDocuments(MongoJSUtils.createBasicDocument(query))
            .projection(MongoJSUtils.createBasicDocument(projection))
            .sort(MongoJSUtils.createBasicDocument(sort));
        return getOne(result);
    }

    /**
     * Matches on _id equality with the value exactly as given, with no conversion here, so a
     * string id does not match an ObjectId _id.
     */
    public Document findOne(Object id) {
        var result = findDocuments(new Document("_id", id));
        return getOne(result);
    }

    public Document findOne(Object id, Map<String, Object> projection) {
        var result = findDocuments(new Document("_id", id))
            .projection(MongoJSUtils.createBasicDocument(projection));
        return getOne(result);
    }

    public long count() {
        var session = getClientSession();
        return session == null
            ? collection.countDocuments()
            : collection.countDocuments(session);
    }

    /**
     * A null query becomes an empty document, which counts every document, the same as count().
     */
    public long count(Map<String, Object> query) {
        var session = getClientSession();
        var queryDocument = query == null ? new Document() : MongoJSUtils.createBasicDocument(query);
        return session == null
            ? collection.countDocuments(queryDocument)
            : collection.countDocuments(session, queryDocument);
    }

    public long countDocuments() {
        return count();
    }

    public long countDocuments(Map<String, Object> query) {
        return count(query);
    }

    @RuntimeAction
    public Object renameCollection(String newName) {
        // With dropTarget false the server refuses the rename when a collection with the new name
        // already exists.
        return renameCollection(newName, false);
    }

    @RuntimeAction
    public MongoJSCollection renameCollection(String newName, boolean dropTarget) {
        var session = getClientSession();
        // The target namespace stays in this wrapper's database; dropTarget true drops an existing
        // collection of that name first.
        var newNameSpace = new MongoNamespace(database.getDatabase().getName(), newName);
        var options = new RenameCollectionOptions().dropTarget(dropTarget);
        if (session == null) {
            collection.renameCollection(newNameSpace, options);
        } else {
            collection.renameCollection(session, newNameSpace, options);
        }
        return this;
    }

    public long deleteOne(Map<String, Object> filter) {
        var session = getClientSession();
        var deleteFilter = MongoJSUtils.createBasicDocument(filter);
        var result = session == null
            ? collection.deleteOne(deleteFilter)
            : collection.deleteOne(session, deleteFilter);
        // Reports how many documents were removed, which is 0 or 1 here.
        return result.getDeletedCount();
    }

    public long deleteMany(Map<String, Object> filter) {
        var session = getClientSession();
        var deleteFilter = MongoJSUtils.createBasicDocument(filter);
        var result = session == null
            ? collection.deleteMany(deleteFilter)
            : collection.deleteMany(session, deleteFilter);
        return result.getDeletedCount();
    }

    public long deleteMany() {
        // Passes an empty map as the filter, so every document is deleted when it converts to an
        // empty query.
        return deleteMany(Collections.emptyMap());
    }

    public long updateOne(Map<String, Object> filter, Map<String, Object> update) {
        var session = getClientSession();
        var updateFilter = MongoJSUtils.createBasicDocument(filter);
        var updateData = MongoJSUtils.createBasicDocument(update);
        var result = session == null
            ? collection.updateOne(updateFilter, updateData)
            : collection.updateOne(session, updateFilter, updateData);
        // Returns the modified count, not the matched count, so a match whose fields already hold
        // the new values is not counted.
        return result.getModifiedCount();
    }

    public long updateMany(Map<String, Object> filter, Map<String, Object> update) {
        var session = getClientSession();
        var updateFilter = MongoJSUtils.createBasicDocument(filter);
        var updateData = MongoJSUtils.createBasicDocument(update);
        var result = session == null
            ? collection.updateMany(updateFilter, updateData)
            : collection.updateMany(session, updateFilter, updateData);
        // Modified count again: if 5 documents match and 2 already hold the target values, the
        // result is 3.
        return result.getModifiedCount();
    }

    public void drop() {
        var session = getClientSession();
        if (session == null) {
            collection.drop();
        } else {
            collection.drop(session);
        }
    }

    /**
     * Values are decoded as plain Object, so fields of mixed types come back together. The
     * returned cursor is open, and the caller owns it and must close it.
     */
    public MongoCursor<Object> distinct(String fieldName) {
        var session = getClientSession();
        var result = session == null
            ? collection.distinct(fieldName, Object.class)
            : collection.distinct(session, fieldName, Object.class);
        return result.iterator();
    }

    public MongoCursor<Object> distinct(String fieldName, Map<String, Object> query) {
        var session = getClientSession();
        var filter = MongoJSUtils.createBasicDocument(query);
        var result = session == null
            ? collection.distinct(fieldName, filter, Object.class)
            : collection.distinct(session, fieldName, filter, Object.class);
        return result.iterator();
    }

    public String getName() {
        return collection.getNamespace().getCollectionName();
    }
    
    public String getFullName() {
        return collection.getNamespace().getFullName();
    }

    public void createIndex(String field) {
        // Single-field ascending key {field: 1} with default options, so the server picks the
        // index name.
        createCollectionIndex(new BasicDBObject(field, 1), new IndexOptions());
    }

    public void createIndex(Map<String, Object> keys, String name) {
        createCollectionIndex(MongoJSUtils.createBasicDocument(keys), new IndexOptions().name(name));
    }

    public void createIndex(Map<String, Object> keys, String name, boolean unique) {
        createCollectionIndex(MongoJSUtils.createBasicDocument(keys), new IndexOptions().name(name).unique(unique));
    }

    public void createIndex(Map<String, Object> keys) {
        createCollectionIndex(MongoJSUtils.createBasicDocument(keys), new IndexOptions());
    }

    /**
     * Only keys whose value is non-null are applied. Values are cast straight to the expected Java
     * types, so a script number of the wrong boxed type, for example a Double for bits, throws
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public void createIndex(Map<String, Object> keys, Map<String, Object> options) {
        // Starts from default options. Each recognised key below overrides one setting, and
        // unknown keys are ignored.
        var indexOptions = new IndexOptions();
        if (options.get("unique") != null) {
            indexOptions.unique((Boolean) options.get("unique"));
        }
        if (options.get("name") != null) {
            indexOptions.name((String) options.get("name"));
        }
        if (options.get("partialFilterExpression") != null) {
            // Cast to a map without a check, as weights is below; a non-map value here throws,
            // whereas storageEngine, collation and wildcardProjection are skipped when not a map.
            indexOptions.partialFilterExpression(MongoJSUtils.createBasicDocument((Map<String, Object>) options.get("partialFilterExpression")));
        }
        if (options.get("sparse") != null) {
            indexOptions.sparse((Boolean) options.get("sparse"));
        }
        if (options.get("expireAfterSeconds") != null) {
            // Any Number is accepted here and for min, so 3600.0 becomes a 3600-second TTL.
            indexOptions.expireAfter(((Number) options.get("expireAfterSeconds")).longValue(), TimeUnit.SECONDS);
        }
        if (options.get("hidden") != null) {
            indexOptions.hidden((Boolean) options.get("hidden"));
        }
        if (options.get("storageEngine") instanceof Map<?, ?> opts) {
            // Only applied when the value is a map
            indexOptions.storageEngine(MongoJSUtils.createBasicDocument((Map<String, Object>) opts));
        }
        // Builds a Collation with only the listed fields set; a collation value that is not a map
        // is ignored.
        if (options.get("collation") instanceof Map<?, ?> opts) {
            var coll = (Map<String, Object>) opts;

            var builder = Collation.builder();
            if (coll.get("locale") != null) {
                builder.locale((String) coll.get("locale"));
            }
            if (coll.get("caseLevel") != null) {
                builder.caseLevel((Boolean) coll.get("caseLevel"));
            }
            if (coll.get("caseFirst") != null) {
                // caseFirst, alternate and maxVariable are converted from their string form by the
                // driver enum's fromString.
                builder.collationCaseFirst(CollationCaseFirst.fromString((String) coll.get("caseFirst")));
            }
            if (coll.get("strength") != null) {
                builder.collationStrength(CollationStrength.fromInt((Integer) coll.get("strength")));
            }
            if (coll.get("numericOrdering") != null) {
                builder.numericOrdering((Boolean) coll.get("numericOrdering"));
            }
            if (coll.get("alternate") != null) {
                builder.collationAlternate(CollationAlternate.fromString((String) coll.get("alternate")));
            }
            if (coll.get("maxVariable") != null) {
                builder.collationMaxVariable(CollationMaxVariable.fromString((String) coll.get("maxVariable")));
            }
            if (coll.get("backwards") != null) {
                builder.backwards((Boolean) coll.get("backwards"));
            }
            indexOptions.collation(builder.build());
        }
        if (options.get("weights") != null) {
            var weights = (Map<String, Object>) options.get("weights");
            indexOptions.weights(MongoJSUtils.createBasicDocument(weights));
        }
        if (options.get("default_language") != null) {
            indexOptions.defaultLanguage((String) options.get("default_language"));
        }
        if (options.get("language_override") != null) {
            indexOptions.languageOverride((String) options.get("language_override"));
        }
        if (options.get("textIndexVersion") != null) {
            indexOptions.textVersion((Integer) options.get("textIndexVersion"));
        }
        if (options.get("bits") != null) {
            indexOptions.bits((Integer) options.get("bits"));
        }
        if (options.get("min") != null) {
            indexOptions.min(((Number) options.get("min")).doubleValue());
        }
        if (options.get("wildcardProjection") instanceof Map<?, ?> opts) {
            var projection = (Map<String, Object>) opts;
            indexOptions.wildcardProjection(MongoJSUtils.createBasicDocument(projection));
        }
        // Keys are converted only after all options are read and are passed with them to the
        // shared create path.
        createCollectionIndex(MongoJSUtils.createBasicDocument(keys), indexOptions);
    }

    /**
     * Every createIndex variant ends here; the index name the driver returns is discarded.
     */
    private void createCollectionIndex(Bson key, IndexOptions options) {
        var session = getClientSession();
        if (session == null) {
            collection.createIndex(key, options);
        } else {
            collection.createIndex(session, key, options);
        }
    }

    /**
     * Returns an open cursor over the index descriptions, which the caller owns and must close.
     */
    public MongoCursor<Document> getIndexInfo() {
        var session = getClientSession();
        var result = session == null
            ? collection.listIndexes()
            : collection.listIndexes(session);
        return result.iterator();
    }

    public MongoCursor<Document> listIndexes() {
        return getIndexInfo();
    }

    /**
     * Identifies the index by its key pattern, for example {a: 1}, while the String overload below
     * uses the index name.
     */
    public void dropIndex(Map<String, Object> indexName) {
        var session = getClientSession();
        if (session == null) {
            collection.dropIndex(MongoJSUtils.createBasicDocument(indexName));
        } else {
            collection.dropIndex(session, MongoJSUtils.createBasicDocument(indexName));
        }
    }

    public void dropIndex(String indexName) {
        var session = getClientSession();
        if (session == null) {
            collection.dropIndex(indexName);
        } else {
            collection.dropIndex(session, indexName);
        }
    }

    /**
     * Drops every index the server allows; the _id index stays.
     */
    public void dropIndexes() {
        var session = getClientSession();
        if (session == null) {
            collection.dropIndexes();
        } else {
            collection.dropIndexes(session);
        }
    }

    @RuntimeAction
    public Map<String, Object> getStats() throws DBCException {
        // Runs the collStats command through the database wrapper with this collection's name and
        // returns its reply map.
        return database.runCommand(Map.of("collStats", this.getName()));
    }

    @RuntimeAction
    public Map<String, Object> stats() throws DBCException {
        return getStats();
    }

    /**
     * Uses the driver's default options, so the returned document is the state before the update,
     * or null when nothing matches. A null query matches any document.
     */
    public Document findAndModify(Map<String, Object> query, Map<String, Object> update) {
        var session = getClientSession();
        var queryDocument = query == null ? new Document() : MongoJSUtils.createBasicDocument(query);
        var updateDocument = MongoJSUtils.createBasicDocument(update);
        return session == null
            ? collection.findOneAndUpdate(queryDocument, updateDocument)
            : collection.findOneAndUpdate(session, queryDocument, updateDocument);
    }

    /**
     * Deletes the first match and returns it as it was before removal, or null when none matches;
     * a null query matches any document.
     */
    public Document findAndRemove(Map<String, Object> query) {
        var session = getClientSession();
        var queryDocument = query == null ? new Document() : MongoJSUtils.createBasicDocument(query);
        return session == null
            ? collection.findOneAndDelete(queryDocument)
            : collection.findOneAndDelete(session, queryDocument);
    }

    public long totalSize() {
        return 0;
    }
}
