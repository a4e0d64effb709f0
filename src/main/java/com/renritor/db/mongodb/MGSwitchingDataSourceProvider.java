/*
 * Wraps one concrete provider and picks, per connection, either that provider or a provider with
 * the same class name loaded from a separate legacy bundle, based on the legacyServer property.
 * Every other call goes to the wrapped provider, and getConnectionProperties appends the legacy
 * toggle. The legacy provider is made lazily, on first need, and kept in a volatile field. init
 * should run first, because the platform it stores is handed to the legacy provider's init.
 */
package com.renritor.db.mongodb;

import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.NoSQLDataSource;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceProvider;
import org.jkiss.dbeaver.model.DBPInformationProvider;
import org.jkiss.dbeaver.model.DBPObject;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.PropertyDescriptor;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;
import org.osgi.framework.Bundle;

public abstract class MGSwitchingDataSourceProvider implements DBPDataSourceProvider<NoSQLDataSource<?>>,
    DBPInformationProvider {

    /**
     * Bundle symbolic name looked up through Platform.getBundle.
     */
    private static final String LEGACY_BUNDLE = "com.renritor.db.mongodb.legacy";

    /**
     * Serves every call except openDataSource on connections that ask for the legacy server.
     */
    private final MGDataSourceProvider<? extends MGDataSource> current;

    /**
     * volatile lets a thread that reads this field without the lock see a fully initialised
     * provider.
     */
    private volatile DBPDataSourceProvider<?> legacy;

    /**
     * Set by init and null before it; passed on to the legacy provider when it is created.
     */
    private DBPPlatform platform;

    protected MGSwitchingDataSourceProvider(MGDataSourceProvider<? extends MGDataSource> current) {
        this.current = current;
    }

    @Override
    public void init(DBPPlatform platform) {
        current.init(platform);
        this.platform = platform;
    }

    @Override
    public long getFeatures() {
        return current.getFeatures();
    }

    @Override
    public Class<? extends NoSQLDataSource<?>> getDataSourceClass() {
        return current.getDataSourceClass();
    }

    @Override
    public NoSQLDataSource<?> openDataSource(
        DBRProgressMonitor monitor,
        DBPDataSourceContainer container
    ) throws DBException {
        // A missing or non-true legacyServer value goes to the wrapped provider; "true" goes to
        // the legacy one.
        DBPConnectionConfiguration connectionInfo = container.getActualConnectionConfiguration();
        if (!CommonUtils.toBoolean(connectionInfo.getProperty(MGConstants.PROP_LEGACY_SERVER))) {
            return (NoSQLDataSource<?>) current.openDataSource(monitor, container);
        } else {
            return (NoSQLDataSource<?>) getLegacyProvider().openDataSource(monitor, container);
        }
    }

    DBPDataSourceProvider<?> getLegacyProvider() throws DBException {
        // Double-checked lock idiom
        DBPDataSourceProvider<?> provider = legacy;
        if (provider == null)
            synchronized (this) {
                provider = legacy;
                if (provider == null) {
                    try {
                        // The legacy bundle must hold a class with the same fully qualified name
                        // as the wrapped provider, for example MGDataSourceProviderMongoDB, with a
                        // no-argument constructor.
                        Bundle bundle = Platform.getBundle(LEGACY_BUNDLE);
                        // On failure the field stays null, so a later call tries the lookup again.
                        if (bundle == null) {
                            throw new DBException("MongoDB legacy client bundle is not installed");
                        }
                        // The loaded class may not be a data source provider, so the cast can fail too
                        provider = (DBPDataSourceProvider<?>) bundle.loadClass(current.getClass().getName())
                            .getDeclaredConstructor()
                            .newInstance();
                        // init runs before the field is published, so no other thread can pick up
                        // an uninitialised provider.
                        provider.init(platform);
                        legacy = provider;
                    } catch (ReflectiveOperationException | ClassCastException e) {
                        // Reflection errors and wrong types are both turned into one DBException
                        // carrying the cause.
                        throw new DBException("Cannot initialize MongoDB legacy client", e);
                    }
                }
            }
        return provider;
    }

    @Override
    public DBPPropertyDescriptor[] getConnectionProperties(
        DBRProgressMonitor monitor,
        DBPDriver driver,
        DBPDataSourceContainer container,
        DBPConnectionConfiguration connectionInfo
    ) throws DBException {
        DBPPropertyDescriptor[] properties = current
            .getConnectionProperties(monitor, driver, container, connectionInfo);
        // One slot larger than the wrapped list; the legacy toggle goes last and defaults to
        // false.
        DBPPropertyDescriptor[] result = Arrays.copyOf(properties, properties.length + 1);
        result[properties.length] = new PropertyDescriptor(
            MGConstants.PROP_CATEGORY_CONNECTION,
            MGConstants.PROP_LEGACY_SERVER,
            "Legacy server",
            MGConstants.PROP_LEGACY_SERVER_DESCRIPTION,
            Boolean.class, false, false, null, true
        );
        return result;
    }

    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        // Always answered by the wrapped provider, even for connections that use the legacy
        // server.
        return current.getConnectionURL(driver, connectionInfo);
    }

    @Override
    public String getObjectInformation(DBPObject object, String infoType) {
        // Delegated the same way; the legacy provider is never asked.
        return current.getObjectInformation(object, infoType);
    }

}
