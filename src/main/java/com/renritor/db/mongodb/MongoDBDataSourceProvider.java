/*
 * Registers plain MongoDB connections. The provider binds MGDataSourceMongoDB as its model class
 * and opens a new MGDataSourceMongoDB for each container. It also extends the inherited list of
 * connection properties with one more Boolean option, keyed by PROP_FORCE_CLIENT_SIDE_JS and
 * placed in the Miscellaneous category.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.model.MGDataSourceMongoDB;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.PropertyDescriptor;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.ArrayUtils;

/**
 * Mongo db data source provider
 */
public class MongoDBDataSourceProvider extends MGDataSourceProvider<MGDataSourceMongoDB>
{
    public MongoDBDataSourceProvider()
    {
        super(MGDataSourceMongoDB.class);
    }

    @NotNull
    @Override
    public DBPDataSource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException
    {
        return new MGDataSourceMongoDB(monitor, container);
    }

    @Override
    public DBPPropertyDescriptor[] getConnectionProperties(DBRProgressMonitor monitor, DBPDriver driver, DBPDataSourceContainer dataSourceContainer, DBPConnectionConfiguration connectionInfo) throws DBException {
        // ArrayUtils.add puts the extra descriptor after all the properties returned by super, so
        // the inherited order is kept and the client-side JavaScript option comes last.
        return ArrayUtils.add(
            DBPPropertyDescriptor.class,
            super.getConnectionProperties(monitor, driver, dataSourceContainer, connectionInfo),
            new PropertyDescriptor(MongoConstants.PROP_CATEGORY_MISC, MongoConstants.PROP_FORCE_CLIENT_SIDE_JS,
                "Use client-side JavaScript",
                "Forces client-side JavaScript processing.\nBy default client-side processing enabled only for MongoDB 4.2+.",
                Boolean.class, false, null, null, true));
    }
}
