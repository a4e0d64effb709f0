/*
 * Supplies the provider for DocumentDB connections. It hands MGDataSourceDocumentDB.class to the
 * generic MGDataSourceProvider and overrides openDataSource, so every connection that is opened is
 * backed by an MGDataSourceDocumentDB.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.model.MGDataSourceDocumentDB;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Same as MGDataSourceProvider, except that connections open an MGDataSourceDocumentDB as their
 * data source model.
 */
public class AWSDocumentDBDataSourceProvider extends MGDataSourceProvider<MGDataSourceDocumentDB> {
    public AWSDocumentDBDataSourceProvider() {
        super(MGDataSourceDocumentDB.class);
    }

    @NotNull
    @Override
    public DBPDataSource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container)
        throws DBException {
        // A new model object is built on every call; nothing is cached here.
        return new MGDataSourceDocumentDB(monitor, container);
    }
}
