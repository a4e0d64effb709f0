/*
 * Switching provider that wraps a new MGDataSourceProviderMongoDB.
 */
package com.renritor.db.mongodb;

/**
 * Datasource provider
 */
public class MGSwitchingDataSourceProviderMongoDB extends MGSwitchingDataSourceProvider {

    public MGSwitchingDataSourceProviderMongoDB() {
        super(new MGDataSourceProviderMongoDB());
    }
}
