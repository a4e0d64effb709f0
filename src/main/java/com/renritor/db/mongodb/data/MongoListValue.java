/*
 * Holds a MongoDB array as an editable list for the data viewer, wrapping each element on
 * construction and recording edits in a modified flag. Its element type is taken from the first
 * item, or from the given component type when the list is empty, and the matching value handler is
 * looked up lazily and cached. After release() drops the list, isNull reports true and
 * getItemCount returns zero.
 */
package com.renritor.db.mongodb.data;

import com.renritor.db.mongodb.MongoUtils;
import com.renritor.db.mongodb.model.MGDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDValueCloneable;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.impl.data.AbstractDatabaseList;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * MongoListValue
 */
public class MongoListValue extends AbstractDatabaseList implements DBDValueCloneable {

    private final MGDataSource dataSource;
    private final DBSDataType elementType;
    private DBDValueHandler valueHandler;
    private List<Object> listValues;
    private boolean modified;

    public MongoListValue(MGDataSource dataSource, List<Object> list) {
        this(dataSource, list, null);
    }

    public MongoListValue(MGDataSource dataSource, List<Object> list, DBSDataType componentType) {
        this.dataSource = dataSource;
        // A null or empty list still gets an empty backing list, so isNull stays false until
        // release() is called.
        if (list != null && !list.isEmpty()) {
            // Only the first element decides the element type; later elements of another type are
            // still wrapped but don't change it.
            this.elementType = dataSource.getDocumentDataType(
                MongoUtils.resolveValueType(list.get(0))
            );
            this.listValues = new ArrayList<>(list.size());
            for (Object item : list) {
                this.listValues.add(MongoUtils.wrapMongoValue(dataSource, item, this));
            }
        } else {
            // With no items to inspect, an explicit component type wins; otherwise the data
            // source's document type for code 3 is used.
            elementType = componentType == null ? dataSource.getDocumentDataType(3) : componentType;
            this.listValues = new ArrayList<>();
        }
    }

    @Override
    @NotNull
    public DBSDataType getComponentType() {
        return elementType;
    }

    @Override
    @NotNull
    public DBDValueHandler getComponentValueHandler() {
        if (valueHandler == null) {
            valueHandler = DBUtils.findValueHandler(dataSource, elementType);
        }
        return valueHandler;
    }

    @Override
    public DBDValueCloneable cloneValue(DBRProgressMonitor monitor) {
        // The copy goes back through the constructor, so its element type is resolved again from
        // the first item and its modified flag starts false.
        return new MongoListValue(dataSource, new ArrayList<>(listValues));
    }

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
            return "[NULL]";
        } else {
            return makeArrayString();
        }
    }

    @NotNull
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
        // The value is unwrapped with DBUtils.getRawValue before storing; every edit sets the
        // modified flag, which nothing in this class clears.
        this.listValues.set(index, DBUtils.getRawValue(value));
        this.modified = true;
    }

    @Override
    public void setContents(Object[] objects) {
        listValues.clear();
        Collections.addAll(listValues, objects);
        this.modified = true;
    }
}
