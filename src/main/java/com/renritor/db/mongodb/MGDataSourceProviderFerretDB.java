/*
 * Concrete provider whose openDataSource creates a new MGDataSourceFerretDB for each container,
 * keeping the base class's property list, URL building and logger setup.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.model.MGDataSourceFerretDB;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Datasource provider
 */
public class MGDataSourceProviderFerretDB extends MGDataSourceProvider<MGDataSourceFerretDB> {

    public MGDataSourceProviderFerretDB() {
        super(MGDataSourceFerretDB.class);
    }

    @Override
    public MGDataSourceFerretDB openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        return new MGDataSourceFerretDB(monitor, container);
    }

}
