/*
 * List value for MongoDB arrays. It holds items wrapped through MGUtils, a component type computed
 * once in the constructor, and a value handler for that type that is looked up on first use.
 * setItem and setContents set the modified flag, and nothing here clears it. release drops the
 * list, after which isNull is true and getItemCount returns 0.
 */
package com.renritor.db.mongodb.data;

import com.renritor.db.mongodb.MGUtils;
import com.renritor.db.mongodb.model.MGDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDValueCloneable;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.impl.data.AbstractDatabaseList;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * MongoDB list value
 */
public class MGListValue extends AbstractDatabaseList implements DBDValueCloneable {

    private final MGDataSource dataSource;
    private final DBSDataType elementType;
    /**
     * Looked up on first use and then cached; elementType is final, so the cached handler always
     * matches it.
     */
    private DBDValueHandler valueHandler;
    /**
     * Null only after release, so getItem, setItem and setContents must not be called after that.
     */
    private List<Object> listValues;
    private boolean modified;

    public MGListValue(MGDataSource dataSource, List<Object> list) {
        this(dataSource, list, null);
    }

    public MGListValue(MGDataSource dataSource, List<Object> contents, DBSDataType elementType) {
        this.dataSource = dataSource;
        // For null or empty contents, the element type comes from the argument, or from
        // document data type 3 (String) if none is given. The list starts empty and mutable.
        if (contents == null || contents.isEmpty()) {
            this.elementType = elementType == null ? dataSource.getDocumentDataType(3) : elementType;
            listValues = new ArrayList<>();
        } else {
            // Each item's type is resolved and mapped to a data type, then merged pairwise: with
            // three items the result is getMoreCommonType(getMoreCommonType(t1, t2), t3). get()
            // cannot fail, because contents is non-empty here.
            this.elementType = contents.stream()
                .map(MGUtils::resolveValueType)
                .map(dataSource::getDocumentDataType)
                .reduce(DBUtils::getMoreCommonType).get();
            listValues = new ArrayList<>(contents.size());
            for (Object item : contents) {
                // Items are stored wrapped, so getItem returns wrapped values rather than the
                // originals.
                listValues.add(MGUtils.wrapMongoValue(dataSource, item, this));
            }
        }
    }

    @Override
    public DBSDataType getComponentType() {
        return elementType;
    }

    @Override
    public DBDValueHandler getComponentValueHandler() {
        if (valueHandler == null) {
            valueHandler = DBUtils.findValueHandler(dataSource, elementType);
        }
        return valueHandler;
    }

    @Override
    public DBDValueCloneable cloneValue(DBRProgressMonitor monitor) {
        // The clone passes the already wrapped items back through the constructor. The element
        // type is recomputed from them, not copied, and the clone starts with modified set to
        // false.
        return new MGListValue(dataSource, new ArrayList<>(listValues));
    }

    @Nullable
    @Override
    public List<Object> getRawValue() {
        return listValues;
    }

    @Override
    public boolean isNull() {
        return listValues == null;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public void release() {
        listValues = null;
    }

    @Override
    public String toString() {
        if (isNull()) {
            // toString shows "[NULL]", while makeArrayString below shows "NULL" for the same
            // state.
            return "[NULL]";
        }
        return makeArrayString();
    }

    public String makeArrayString() {
        if (isNull()) {
            return "NULL";
        }
        return listValues.toString();
    }

    @Override
    public int getItemCount() {
        return listValues == null ? 0 : listValues.size();
    }

    @Override
    public Object getItem(int index) {
        return listValues.get(index);
    }

    @Override
    public void setItem(int index, Object value) {
        // Stores DBUtils.getRawValue(value), not value itself, so the slot can hold a different
        // object than the one passed in.
        listValues.set(index, DBUtils.getRawValue(value));
        modified = true;
    }

    @Override
    public void setContents(Object[] contents) {
        // Clears and refills the same list object. The new items are added as given, without
        // wrapping, and the element type is not recomputed.
        listValues.clear();
        Collections.addAll(listValues, contents);
        modified = true;
    }


}
