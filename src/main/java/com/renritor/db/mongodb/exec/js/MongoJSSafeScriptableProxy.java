/*
 * Every Scriptable call is forwarded to the one wrapped scriptable. Two rules keep the wrapped
 * object, not the proxy, as the object Rhino works on: a lookup that starts at the proxy starts at
 * the wrapped object, and a symbol method called on the proxy runs with the wrapped object as
 * receiver. Name-keyed get, has and put check the hidden names first, and get and has add toJSON
 * for supported values. Symbol keys work only when the wrapped object is a SymbolScriptable;
 * otherwise they read as absent and writes are ignored.
 */
package com.renritor.db.mongodb.exec.js;

import java.io.Serializable;
import java.util.Set;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.SerializableCallable;
import org.mozilla.javascript.Symbol;
import org.mozilla.javascript.SymbolScriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Wraps a Java object handed to scripts: every call goes to the wrapped scriptable, except that
 * members leading to reflection are hidden and BSON values, maps and lists get a toJSON.
 */
public class MongoJSSafeScriptableProxy implements Scriptable, SymbolScriptable, Wrapper {

    /**
     * getClass() and the bean property "class" both lead to java.lang.Class.
     */
    private static final Set<String> HIDDEN_MEMBERS = Set.of("getClass", "class");

    /**
     * Fixed at construction; every member below forwards to this object.
     */
    private final Scriptable scriptable;

    public MongoJSSafeScriptableProxy(Scriptable scriptable) {
        this.scriptable = scriptable;
    }

    public Scriptable scriptable() {
        return scriptable;
    }

    /**
     * The Java object, so Rhino can call its methods and pass it to Java code.
     */
    @Override
    public Object unwrap() {
        // A scriptable that is not a Wrapper is returned itself, so the result is never this
        // proxy.
        return scriptable instanceof Wrapper wrapper ? wrapper.unwrap() : scriptable;
    }

    private boolean hasToJson() {
        // Checked on each toJSON lookup, so whether toJSON exists depends on the runtime type of
        // the unwrapped Java object.
        return MongoJSJsonConverter.supports(unwrap());
    }

    /**
     * Lookups that start at this proxy start at the wrapped object instead.
     */
    private Scriptable start(Scriptable start) {
        // Only the proxy itself is replaced; any other start object, such as one whose prototype
        // chain reaches the proxy, passes through unchanged.
        return start == this ? scriptable : start;
    }

    @Override
    public String getClassName() {
        return scriptable.getClassName();
    }

    @Override
    public Object get(String name, Scriptable start) {
        if (HIDDEN_MEMBERS.contains(name)) {
            // To a script a hidden name looks the same as a member that does not exist.
            return NOT_FOUND;
        }
        if ("toJSON".equals(name) && hasToJson()) {
            // A new function is built on each lookup, in the wrapped object's top-level scope and
            // for the Java object's runtime class; it takes the place of any toJSON member of the
            // wrapped object.
            return MongoJSJsonConverter.createToJson(ScriptableObject.getTopLevelScope(scriptable), unwrap().getClass());
        }
        return scriptable.get(name, start(start));
    }

    @Override
    public Object get(int index, Scriptable start) {
        return scriptable.get(index, start(start));
    }

    @Override
    public Object get(Symbol key, Scriptable start) {
        Object value = scriptable instanceof SymbolScriptable symbolScriptable ? symbolScriptable.get(key, start(start)) : NOT_FOUND;
        if (value instanceof Callable callable) {
            // Symbol methods such as the list iterator accept only the wrapped object as receiver.
            return new LambdaFunction(ScriptableObject.getTopLevelScope(scriptable), key.toString(), 0,
                (SerializableCallable & Serializable) (cx, scope, thisObj, args) ->
                    callable.call(cx, scope, thisObj == this ? scriptable : thisObj, args));
        }
        // Values that are not callable are returned without a wrapper, and NOT_FOUND stays
        // NOT_FOUND.
        return value;
    }

    @Override
    public boolean has(String name, Scriptable start) {
        if (HIDDEN_MEMBERS.contains(name)) {
            return false;
        }
        // Kept in step with get: toJSON is reported present whenever get would build it, even when
        // the wrapped object has no such member.
        return ("toJSON".equals(name) && hasToJson()) || scriptable.has(name, start(start));
    }

    @Override
    public boolean has(int index, Scriptable start) {
        return scriptable.has(index, start(start));
    }

    @Override
    public boolean has(Symbol key, Scriptable start) {
        return scriptable instanceof SymbolScriptable symbolScriptable && symbolScriptable.has(key, start(start));
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        if (!HIDDEN_MEMBERS.contains(name)) {
            // A write to a hidden name is dropped without an error, so scripts cannot define their
            // own getClass or class on the object.
            scriptable.put(name, start(start), value);
        }
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
        scriptable.put(index, start(start), value);
    }

    @Override
    public void put(Symbol key, Scriptable start, Object value) {
        if (scriptable instanceof SymbolScriptable symbolScriptable) {
            symbolScriptable.put(key, start(start), value);
        }
    }

    @Override
    public void delete(String name) {
        scriptable.delete(name);
    }

    @Override
    public void delete(int index) {
        scriptable.delete(index);
    }

    @Override
    public void delete(Symbol key) {
        if (scriptable instanceof SymbolScriptable symbolScriptable) {
            symbolScriptable.delete(key);
        }
    }

    @Override
    public Scriptable getPrototype() {
        return scriptable.getPrototype();
    }

    @Override
    public void setPrototype(Scriptable prototype) {
        scriptable.setPrototype(prototype);
    }

    @Override
    public Scriptable getParentScope() {
        return scriptable.getParentScope();
    }

    @Override
    public void setParentScope(Scriptable parent) {
        scriptable.setParentScope(parent);
    }

    @Override
    public Object[] getIds() {
        return scriptable.getIds();
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
        return scriptable.getDefaultValue(hint);
    }

    @Override
    public boolean hasInstance(Scriptable instance) {
        return scriptable.hasInstance(instance);
    }
}
