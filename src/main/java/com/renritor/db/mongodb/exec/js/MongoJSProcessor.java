/*
 * Runs MongoDB shell-style JavaScript in Rhino against one MGSession. forStatement reuses a
 * processor stored under "mongoEngine" in a statement's script context when it belongs to the same
 * session, so several statements can share script state. On its first eval, runInRhino builds a
 * scope holding db, print and ObjectId and keeps it for later evals. Java objects that Rhino wraps
 * for scripts pass through MongoWrapFactory, which rejects Class, ClassLoader and Member objects
 * and wraps wrapAsJavaObject results in MongoJSSafeScriptableProxy. close ends the registered
 * MongoJSSessions and drops the scope, and a failed eval calls close.
 */
package com.renritor.db.mongodb.exec.js;

import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.model.MGDatabase;

import java.io.Serializable;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.bson.types.ObjectId;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCScriptContext;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaConstructor;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.SerializableCallable;
import org.mozilla.javascript.SerializableConstructable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.lc.type.TypeInfo;

/**
 * MongoJS processor
 */
public class MongoJSProcessor implements AutoCloseable {

    private static final Log log = Log.getLog(MongoJSProcessor.class);
    /**
     * Shared by all processors; Java map access is forced on in addition to the default features.
     */
    private static final ContextFactory CONTEXT_FACTORY = new ContextFactory() {
        @Override
        protected boolean hasFeature(Context cx, int featureIndex) {
            // This feature lets scripts read Java Map entries as properties, for example a field
            // of a returned Document by name.
            return featureIndex == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS
                || super.hasFeature(cx, featureIndex);
        }
    };

    private final MongoJSClient jsClient;
    private final MGSession session;
    private final MGDatabase database;
    /**
     * Sessions registered through addSession; close ends each of them and then empties the list.
     */
    private final List<MongoJSSession> jsSessions = new ArrayList<>();
    /**
     * Sink for print: each eval replaces it, and close resets it to a no-op so the last consumer
     * is not kept.
     */
    private Consumer<String> output = message -> {
    };
    /**
     * Null until the first eval and again after close; while it is set, top-level variables from
     * one eval stay visible to later evals.
     */
    private Scriptable jsScope;

    public MongoJSProcessor(@NotNull MGSession session, @NotNull MGDatabase database) {
        this.jsClient = new MongoJSClient(this);
        this.session = session;
        this.database = database;
        session.addJsProcessor(this);

        ScriptContext scriptContext = new SimpleScriptContext();
        scriptContext.setAttribute("db", new MongoJSDatabase(this, database), ScriptContext.ENGINE_SCOPE);
        scriptContext.setAttribute("ObjectId", (Function<String, ObjectId>) ObjectId::new, ScriptContext.ENGINE_SCOPE);
    }

    public MongoJSClient getJsClient() {
        return jsClient;
    }

    public MGSession getSession() {
        return session;
    }

    /**
     * A name the data source does not know still yields a new MGDatabase object for it; that
     * object is not added to the data source.
     */
    MGDatabase getDatabase(String name) {
        MGDatabase newDatabase = session.getDataSource().getDatabase(name);
        return newDatabase == null ? new MGDatabase(session.getDataSource(), name) : newDatabase;
    }

    /**
     * There is no duplicate check, but endSession ignores repeated calls, so a session added twice
     * is still closed once.
     */
    void addSession(MongoJSSession jsSession) {
        jsSessions.add(jsSession);
    }

    @Override
    public void close() {
        // Each session is ended separately, so one failure is logged and the remaining sessions
        // are still ended.
        for (MongoJSSession jsSession : jsSessions) {
            try {
                jsSession.endSession();
            } catch (Exception e) {
                log.warn("Error closing MongoDB JavaScript session", e);
            }
        }
        jsSessions.clear();
        // Dropping the scope makes the next eval build a new one, so script variables do not
        // survive close.
        jsScope = null;
        output = message -> { };
    }

    @Nullable
    public Scriptable getScope() {
        return jsScope;
    }

    @NotNull
    public static MongoJSProcessor forStatement(@NotNull MGSession session, @NotNull DBCStatement statement, @NotNull MGDatabase database) {
        MongoJSProcessor jsProcessor = null;
        DBCExecutionSource statementSource = statement.getStatementSource();
        if (statementSource != null) {
            DBCScriptContext scriptContext = statementSource.getScriptContext();
            if (scriptContext != null) {
                jsProcessor = (MongoJSProcessor) scriptContext.getData("mongoEngine");
                if (jsProcessor == null || jsProcessor.session != session) {
                    jsProcessor = new MongoJSProcessor(session, database);
                    scriptContext.setData("mongoEngine", jsProcessor);
                }
            }
        }
        if (jsProcessor == null) {
            jsProcessor = new MongoJSProcessor(session, database);
        }
        return jsProcessor;
    }

    @Nullable
    public Object eval(String script) throws DBCException {
        return eval(script, message -> {
        });
    }

    @Nullable
    public Object eval(String script, Consumer<String> output) throws DBCException {
        // Set before running, so print calls in this script reach this consumer.
        this.output = output;
        try {
            return runInRhino(script);
        } catch (Throwable e) {
            close();
            throw new DBCException("JS eval failed", e);
        }
    }

    @Nullable
    private Object runInRhino(String script) {
        // The Context is exited after each eval, while the scope object lives on in jsScope.
        try (Context cx = CONTEXT_FACTORY.enterContext()) {
            // Installed before any script code runs, so Java values that Rhino wraps in this
            // context go through the reflection checks.
            cx.setWrapFactory(new MongoWrapFactory());
            if (jsScope == null) {
                // Rhino's restricted standard object set leaves out the Java package globals, so
                // scripts only see what is put into the scope here.
                jsScope = cx.initSafeStandardObjects();
                // db is put in directly as a MongoDatabaseWrapper, so it bypasses wrapAsJavaObject
                // and carries no proxy.
                jsScope.put("db", jsScope, new MongoDatabaseWrapper(jsScope, new MongoJSDatabase(this, database)));
                jsScope.put("print", jsScope, new LambdaFunction(jsScope, "print", 0, (SerializableCallable & Serializable) (cx2, scope, thisObj, args) -> {
                    // Arguments are joined with one space, so print("a", "b") emits "a b".
                    StringJoiner line = new StringJoiner(" ");
                    for (Object arg : args) {
                        line.add(Context.toString(arg));
                    }
                    // Reads the output field at call time, so a print function built during the
                    // first eval still writes to the consumer of the current eval.
                    output.accept(line.toString());
                    return Undefined.instance;
                }));
                jsScope.put("ObjectId", jsScope, new LambdaConstructor(jsScope, "ObjectId", 1, (SerializableConstructable & Serializable) (cx2, scope, args) -> {
                    try {
                        // No argument, null or undefined generates a new id; any other argument is
                        // parsed from its string form, and an invalid id surfaces as a JS
                        // TypeError that a script can catch.
                        ObjectId objectId = (args.length == 0 || args[0] == null || Undefined.isUndefined(args[0]))
                            ? new ObjectId()
                            : MongoJSUtils.createObjectId((Context.toString(args[0])));
                        // Going through the wrap factory applies the reflection check and returns
                        // the id inside MongoJSSafeScriptableProxy.
                        return cx2.getWrapFactory().wrapAsJavaObject(cx2, scope, objectId, TypeInfo.OBJECT);
                    } catch (IllegalArgumentException e) {
                        throw ScriptRuntime.typeError(e.getMessage());
                    }
                }));

            }
            Object result = cx.evaluateString(jsScope, script, "js", 1, null);
            // Undefined becomes null, and other results become Java values, e.g. a JS array
            // becomes a BasicDBList.
            return Undefined.isUndefined(result) ? null : MongoJSUtils.unwrapObject(result);
        }
    }

    /**
     * Checks every Java value that Rhino wraps for scripts; Class, ClassLoader and reflection
     * Member values raise a TypeError instead of becoming script objects.
     */
    private static class MongoWrapFactory extends WrapFactory {
        @Override
        public Object wrap(Context cx, Scriptable scope, Object javaObject, TypeInfo staticType) {
            // Values that are already wrapped are checked by their inner object, so rewrapping
            // cannot pass a Class through.
            if (javaObject instanceof Wrapper wrapper) {
                rejectReflection(wrapper.unwrap());
            } else {
                rejectReflection(javaObject);
            }
            return super.wrap(cx, scope, javaObject, staticType);
        }

        /**
         * Always throws, so no Java class can be turned into a script object by this factory.
         */
        public Scriptable wrapJavaClass(Context cx, Scriptable scope, Class<?> javaClass) {
            throw ScriptRuntime.typeError("Java reflection is not available in MongoDB scripts");
        }

        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, TypeInfo staticType) {
            rejectReflection(javaObject);
            Scriptable result;
            // Any MongoJSDatabase, such as one from a session's getDatabase, gets the same
            // property handling as the global db.
            if (MongoJSDatabase.class.isAssignableFrom(javaObject.getClass())) {
                result = new MongoDatabaseWrapper(scope, (MongoJSDatabase) javaObject);
            } else {
                result = super.wrapAsJavaObject(cx, scope, javaObject, staticType);
            }
            // Every object result, database wrappers included, is returned inside the proxy;
            // MongoJSUtils.unwrapObject removes the proxy again.
            return new MongoJSSafeScriptableProxy(result);
        }

        private void rejectReflection(Object javaObject) {
            if (javaObject instanceof Class<?> || javaObject instanceof ClassLoader || javaObject instanceof Member) {
                throw ScriptRuntime.typeError("Java reflection is not available in MongoDB scripts");
            }
        }
    }

    /**
     * Gives db shell-like lookup: the names in isInternalMember are hidden, real members resolve
     * normally, and any other name resolves to a collection, so db.users equals
     * db.getCollection("users").
     */
    private static class MongoDatabaseWrapper extends NativeJavaObject {
        private final MongoJSDatabase database;

        public MongoDatabaseWrapper(Scriptable scope, MongoJSDatabase database) {
            super(scope, database, TypeInfo.OBJECT);
            this.database = database;
        }

        @Override
        public String getClassName() {
            return "MongoDatabase";
        }

        @Override
        public boolean has(String name, Scriptable start) {
            // Every non-hidden name reports as present, because get can turn any name into a
            // collection.
            return !isInternalMember(name);
        }

        @Override
        public Object get(String name, Scriptable start) {
            if (isInternalMember(name)) {
                return Scriptable.NOT_FOUND;
            }
            // Real members take precedence, so a collection named like a method, e.g. "stats", can
            // only be reached with getCollection.
            if (super.has(name, start)) {
                return super.get(name, start);
            }
            try {
                Context cx = Context.getCurrentContext();
                Object result = database.getCollection(name);
                // The collection is wrapped through the current context's factory, so it gets the
                // same checks and proxy as other results.
                return cx.getWrapFactory().wrap(cx, this, result, result.getClass());
            } catch (DBCException e) {
                // Rethrown unchecked because Scriptable.get cannot declare DBCException.
                throw new RuntimeException(e);
            }
        }

        /**
         * Hiding getDatabase and getProcessor keeps the MGDatabase model and the processor out of
         * script reach, and hiding getClass and class blocks access to the Java class.
         */
        private boolean isInternalMember(String name) {
            return "getDatabase".equals(name)
                || "getProcessor".equals(name)
                || "getClass".equals(name)
                || "class".equals(name);
        }
    }
}
