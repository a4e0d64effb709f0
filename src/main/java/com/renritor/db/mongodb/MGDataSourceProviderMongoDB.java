/*
 * Concrete provider that opens an MGDataSourceMongoDB for each container and adds one
 * Miscellaneous option, client-side JavaScript, to the base connection properties. URL building
 * and logger setup come unchanged from MGDataSourceProvider.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.model.MGDataSourceMongoDB;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.PropertyDescriptor;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.ArrayUtils;

/**
 * Datasource provider
 */
public class MGDataSourceProviderMongoDB extends MGDataSourceProvider<MGDataSourceMongoDB> {

    public MGDataSourceProviderMongoDB() {
        super(MGDataSourceMongoDB.class);
    }

    @Override
    public MGDataSourceMongoDB openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        return new MGDataSourceMongoDB(monitor, container);
    }

    /**
     * ArrayUtils.add appends to the base list, so the eleven base descriptors keep their order and
     * the JavaScript option comes twelfth. The switching wrapper then adds the legacy toggle after
     * it.
     */
    @Override
    public DBPPropertyDescriptor[] getConnectionProperties(
        DBRProgressMonitor monitor,
        DBPDriver driver,
        DBPDataSourceContainer dataSourceContainer,
        DBPConnectionConfiguration connectionInfo)
        throws DBException {

        return ArrayUtils.add(
            DBPPropertyDescriptor.class,
            super.getConnectionProperties(monitor, driver, dataSourceContainer, connectionInfo),
            new PropertyDescriptor(MGConstants.PROP_CATEGORY_MISC, MGConstants.PROP_FORCE_CLIENT_SIDE_JS, "Use client-side JavaScript", "Forces client-side JavaScript processing.\nBy default client-side processing enabled only for MongoDB 4.2+.", Boolean.class, false, null, null, true)
        );
    }

}
