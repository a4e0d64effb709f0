/*
 * Switching provider that wraps a new MGDataSourceProviderDocumentDB.
 */
package com.renritor.db.mongodb;

/**
 * Datasource provider
 */
public class MGSwitchingDataSourceProviderDocumentDB extends MGSwitchingDataSourceProvider {

    public MGSwitchingDataSourceProviderDocumentDB() {
        super(new MGDataSourceProviderDocumentDB());
    }

}
