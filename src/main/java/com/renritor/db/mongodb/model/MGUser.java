/*
 * Represents one server user of an MGDataSource: its name and a persisted flag. The name also
 * serves as toString and is the first viewable property. The public constructor always marks the
 * user as persisted; subclasses may pass false through the protected constructor.
 */
package com.renritor.db.mongodb.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.access.DBAUser;
import org.jkiss.dbeaver.model.meta.Property;

/**
 * A server user, as listed by the usersInfo command.
 */
public class MGUser implements DBAUser, DBPNamedObject2, DBPSaveableObject {

    /**
     * Fixed at construction, while name and persisted stay mutable through their setters.
     */
    private final MGDataSource dataSource;
    protected String name;
    protected boolean persisted;

    public MGUser(MGDataSource dataSource, String name) {
        this(dataSource, name, true);
    }

    /**
     * The only place persisted is chosen at creation; the public constructor delegates here with
     * true.
     */
    protected MGUser(MGDataSource dataSource, String name, boolean persisted) {
        this.dataSource = dataSource;
        this.name = name;
        this.persisted = persisted;
    }

    @NotNull
    @Override
    @Property(viewable = true, order = 1)
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public MGDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }

    @Override
    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    @Override
    public String toString() {
        return name;
    }
}
