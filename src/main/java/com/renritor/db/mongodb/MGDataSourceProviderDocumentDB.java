/*
 * Concrete provider whose openDataSource creates a new MGDataSourceDocumentDB for each container,
 * keeping the base class's property list, URL building and logger setup.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.model.MGDataSourceDocumentDB;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Datasource provider
 */
public class MGDataSourceProviderDocumentDB extends MGDataSourceProvider<MGDataSourceDocumentDB> {

    public MGDataSourceProviderDocumentDB() {
        super(MGDataSourceDocumentDB.class);
    }

    @Override
    public MGDataSourceDocumentDB openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        return new MGDataSourceDocumentDB(monitor, container);
    }

}
