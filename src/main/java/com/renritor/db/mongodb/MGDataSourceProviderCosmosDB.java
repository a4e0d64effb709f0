/*
 * Wires the CosmosDB variant into the MongoDB provider: the class token fixes the data source
 * type, and each open request builds a new CosmosDB data source.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.model.MGDataSourceCosmosDB;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class MGDataSourceProviderCosmosDB extends MGDataSourceProvider<MGDataSourceCosmosDB> {
    public MGDataSourceProviderCosmosDB() {
        super(MGDataSourceCosmosDB.class);
    }

    @NotNull
    @Override
    public DBPDataSource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        // Creates a new instance on every call, and any DBException from the constructor reaches
        // the caller.
        return new MGDataSourceCosmosDB(monitor, container);
    }
}
