/*
 * A Mongo data source variant that reports its own database type and turns off eval, collection
 * rename and administration info; everything else comes from the base class.
 */
package com.renritor.db.mongodb.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class MGDataSourceFerretDB extends MGDataSource {

    public MGDataSourceFerretDB(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        super(monitor, container);
    }

    @Override
    public String getDatabaseType() {
        return "FerretDB";
    }

    @Override
    public boolean isEvalSupported() {
        return false;
    }

    @Override
    public boolean supportsCollectionRename() {
        return false;
    }

    @Override
    public boolean supportsAdministrationInfo() {
        return false;
    }

}
