/*
 * Chooses the value handler for an attribute by its data kind, with Mongo-specific handlers for
 * ids, dates, arrays, objects and documents and the parent document provider for other kinds. Data
 * sources that are not MGDataSource in this class loader are passed to a copy of this provider
 * loaded reflectively through the data source's own class loader. That copy is created lazily,
 * once, and shared by later calls.
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.document.handlers.DocumentValueHandlerProvider;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class MongoValueHandlerProvider extends DocumentValueHandlerProvider
{

    /**
     * Volatile so the double-checked initialisation below publishes a fully constructed provider
     * to other threads.
     */
    private volatile DocumentValueHandlerProvider legacyProvider;

    @Override
    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject)
    {
        if (!(dataSource instanceof MGDataSource)) {
            // Data source class comes from another class loader: delegate to the provider loaded there.
            return getLegacyProvider(dataSource).getValueHandler(dataSource, preferences, typedObject);
        }

        // Provide default fallback for other kinds of attributes.
        return switch (typedObject.getDataKind()) {
            case ROWID -> MongoIdValueHandler.INSTANCE;
            // The timestamp handler is built per call because it depends on the caller's format
            // settings; the other kinds reuse shared instances.
            case DATETIME -> new MongoTimestampValueHandler(preferences);
            case ARRAY -> MongoListValueHandler.INSTANCE;
            case OBJECT -> MongoObjectValueHandler.INSTANCE;
            case DOCUMENT -> MongoDocumentValueHandler.INSTANCE;
            // Kinds not listed are resolved by the parent document provider.
            default -> super.getValueHandler(dataSource, preferences, typedObject);
        };
    }

    /**
     * Double-checked locking: the volatile field is read once without a lock, then rechecked under
     * the monitor so only one thread creates the provider. The first provider loaded is reused for
     * every later foreign data source, whatever its class loader.
     */
    private DocumentValueHandlerProvider getLegacyProvider(DBPDataSource dataSource) {
        DocumentValueHandlerProvider provider = legacyProvider;
        if (provider == null) {
            synchronized (this) {
                provider = legacyProvider;
                if (provider == null) {
                    try {
                        ClassLoader classLoader = dataSource.getClass().getClassLoader();
                        // Loads a class of the same name through the data source's loader, giving
                        // a provider whose checks match that loader's MGDataSource.
                        Class<?> providerClass = classLoader.loadClass(MongoValueHandlerProvider.class.getName());
                        provider = (DocumentValueHandlerProvider)providerClass.getDeclaredConstructor().newInstance();
                        legacyProvider = provider;
                    } catch (ReflectiveOperationException e) {
                        // Nothing is cached on failure, so a later call tries the load again.
                        throw new IllegalStateException("Cannot load legacy MongoDB value handlers", e);
                    }
                }
            }
        }
        return provider;
    }

}
