/*
 * Exposes a driver ClientSession to scripts: getDatabase and the transaction calls all go through
 * getClientSession, which throws IllegalStateException once endSession has run. endSession closes
 * the driver session once, and close calls it, so the object works in try-with-resources.
 */
package com.renritor.db.mongodb.exec.js;

import com.mongodb.client.ClientSession;

import org.jkiss.dbeaver.model.meta.RuntimeAction;

/**
 * MongoJS session.
 */
@SuppressWarnings("unused")
public class MongoJSSession implements AutoCloseable {
    private final MongoJSProcessor processor;
    private final ClientSession clientSession;
    /**
     * Switches to true once and never back.
     */
    private boolean ended;

    public MongoJSSession(MongoJSProcessor processor, ClientSession clientSession) {
        this.processor = processor;
        this.clientSession = clientSession;
    }

    ClientSession getClientSession() {
        if (ended) {
            throw new IllegalStateException("Session has ended");
        }
        return clientSession;
    }

    @RuntimeAction
    public MongoJSDatabase getDatabase(String name) {
        // Called only for its check, so an ended session cannot hand out new databases.
        getClientSession();
        return new MongoJSDatabase(processor, processor.getDatabase(name), this);
    }

    @RuntimeAction
    public void startTransaction() {
        getClientSession().startTransaction();
    }

    @RuntimeAction
    public void commitTransaction() {
        getClientSession().commitTransaction();
    }

    @RuntimeAction
    public void abortTransaction() {
        getClientSession().abortTransaction();
    }

    public boolean hasEnded() {
        return ended;
    }

    @RuntimeAction
    public void endSession() {
        // Repeat calls do nothing, so the processor's close after a script already ended the
        // session does not close the driver session again.
        if (!ended) {
            ended = true;
            clientSession.close();
        }
    }

    @Override
    public void close() {
        endSession();
    }
}
