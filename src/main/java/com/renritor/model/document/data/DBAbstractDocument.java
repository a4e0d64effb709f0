package com.renritor.model.document.data;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDocument;

/**
 * A document value: the native document (rawValue) and, once asked for, its wrapped map view
 * (rawMap). A null rawMap means the document was not changed through the map.
 */
public abstract class DBAbstractDocument<DS extends DBPDataSource, RAW> implements DBDDocument {

    protected final DS dataSource;
    protected RAW rawValue;
    protected DBMapValue<DS> rawMap;
    /**
     * Set only by markModified and never cleared here.
     */
    private boolean modified;

    protected DBAbstractDocument(DS dataSource, RAW rawValue) {
        this.dataSource = dataSource;
        this.rawValue = rawValue;
    }

    public DS getDataSource() {
        return dataSource;
    }

    @Override
    public RAW getRawValue() {
        return rawValue;
    }

    @Override
    public boolean isNull() {
        return rawValue == null;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    protected void markModified() {
        modified = true;
    }

    @Override
    public void release() {
        // Nothing is held outside the heap
    }

    /**
     * The wrapped map view, built on first use.
     */
    @Override
    public DBMapValue<DS> getRootNode() {
        if (rawMap == null) {
            // Built once; edits made through the view stay in this same map.
            rawMap = makeRawMap();
        }
        return rawMap;
    }

    protected abstract DBMapValue<DS> makeRawMap();

    /**
     * The native document with the changes made through the map view.
     */
    public abstract RAW makeNativeValue();

    @Override
    public String toString() {
        // Without a built view, a fresh one is made and not cached, so a null rawMap still means
        // the document was not changed through the map.
        return String.valueOf(rawMap != null ? rawMap : makeRawMap());
    }
}
