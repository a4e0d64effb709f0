/*
 * An immutable description of one value type, built with its data source, id and names and never
 * changed. getName, getTypeName and toString all return the display name. The JavaScript name is
 * stored and returned separately.
 */
package com.renritor.db.mongodb.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * MongoDB value type: a fixed type id, its display name and its JavaScript name.
 */
public class MGDataType implements DBSDataType {

    private final MGDataSource dataSource;
    private final int typeID;
    private final String name;
    private final String jsName;

    public MGDataType(MGDataSource dataSource, int typeID, String name, String jsName) {
        this.dataSource = dataSource;
        this.typeID = typeID;
        this.name = name;
        this.jsName = jsName;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    public String getJsName() {
        return jsName;
    }

    @Override
    public String getTypeName() {
        return name;
    }

    @Override
    public int getTypeID() {
        return typeID;
    }

    @Override
    public DBPDataKind getDataKind() {
        // Not stored: each call asks the data source to resolve the kind from the name and the id.
        return dataSource.resolveDataKind(name, typeID);
    }

    @Override
    public MGDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String toString() {
        return name;
    }
}
