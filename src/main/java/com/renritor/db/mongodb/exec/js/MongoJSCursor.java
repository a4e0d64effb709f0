/*
 * Wraps a driver find result for scripts, keeping the originating collection wrapper and the query
 * filter beside it. Each shaping call wraps the delegate's result in a new cursor that carries the
 * same collection and filter, so count, one and remove rerun that filter through the collection.
 */
package com.renritor.db.mongodb.exec.js;

import com.renritor.db.mongodb.exec.MGCursor;
import com.mongodb.client.FindIterable;
import com.mongodb.client.result.DeleteResult;

import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;

public class MongoJSCursor extends MGCursor {
    private final MongoJSCollection collection;
    private final Document filter;

    public MongoJSCursor(FindIterable<Document> result, MongoJSCollection collection, Document filter) {
        super(result);
        this.collection = collection;
        this.filter = filter;
    }

    public MongoJSCursor max(Map<String, Object> maxValues) {
        return new MongoJSCursor(delegate.max(MongoJSUtils.createBasicDocument(maxValues)), collection, filter);
    }

    public MongoJSCursor min(Map<String, Object> minValues) {
        return new MongoJSCursor(delegate.min(MongoJSUtils.createBasicDocument(minValues)), collection, filter);
    }

    public MongoJSCursor partial(boolean partial) {
        return new MongoJSCursor(delegate.partial(partial), collection, filter);
    }

    public MongoJSCursor sort(Map<String, Object> orderBy) {
        return new MongoJSCursor(delegate.sort(MongoJSUtils.createBasicDocument(orderBy)), collection, filter);
    }

    @Override
    public MongoJSCursor skip(int numberOfElements) {
        return new MongoJSCursor(delegate.skip(numberOfElements), collection, filter);
    }

    public MongoJSCursor hint(Map<String, Object> indexKeys) {
        return new MongoJSCursor(delegate.hint(MongoJSUtils.createBasicDocument(indexKeys)), collection, filter);
    }

    @Override
    public MongoJSCursor limit(int limit) {
        return new MongoJSCursor(delegate.limit(limit), collection, filter);
    }

    public long count() {
        // Counts by the stored filter alone, ignoring skip, limit and other shaping: find({a:
        // 1}).limit(2).count() still counts every document with a = 1.
        return collection.countDocuments(filter);
    }

    @Override
    public void forEach(Consumer<? super Document> op) {
        // The iterator is closed even when op throws.
        try (var it = delegate.iterator()) {
            while (it.hasNext()) {
                op.accept(it.next());
            }
        }
    }
    public Document one() {
        // Reruns the filter via findOne, so sort, skip and projection set on this cursor do not
        // apply.
        return collection.findOne(filter);
    }

    public long length() {
        return count();
    }

    public long size() {
        return count();
    }

    public DeleteResult remove() {
        // Goes through remove, so only one matching document is deleted.
        return collection.remove(filter);
    }
}
