/*
 * Wraps a driver find iterable so query modifiers can be chained; each modifier returns a new
 * MGCursor around whatever the driver call returns, and iteration is delegated directly.
 */
package com.renritor.db.mongodb.exec;

import com.mongodb.client.FindIterable;

import java.io.Closeable;
import java.util.Iterator;

import org.bson.Document;

public class MGCursor implements Iterable<Document>, Closeable {
    protected final FindIterable<Document> delegate;

    public MGCursor(FindIterable<Document> delegate) {
        this.delegate = delegate;
    }

    public MGCursor skip(int numberOfElements) {
        return new MGCursor(delegate.skip(numberOfElements));
    }

    public MGCursor sort(Document orderBy) {
        return new MGCursor(delegate.sort(orderBy));
    }

    public MGCursor limit(int limit) {
        return new MGCursor(delegate.limit(limit));
    }

    public MGCursor batchSize(int numberOfElements) {
        return new MGCursor(delegate.batchSize(numberOfElements));
    }

    @Override
    public Iterator<Document> iterator() {
        // The driver opens a new server cursor for each call.
        return delegate.iterator();
    }

    @Override
    public void close() {
    }
}
