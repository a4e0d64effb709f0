package com.renritor.db.mongodb;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.registry.SimpleDataSourceContainer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MGDataSourceProviderTest {

    private final MGDataSourceProvider<?> provider = new MGDataSourceProviderMongoDB();

    private static DBPConnectionConfiguration config(String url) {
        DBPConnectionConfiguration ci = new DBPConnectionConfiguration();
        ci.setHostName("hostA");
        ci.setHostPort("27018");
        ci.setDatabaseName("db");
        ci.setUrl(url);
        return ci;
    }

    private String target(String url) {
        // Builds a fresh container around config(url) on every call, so the cases share no state.
        return provider.getObjectInformation(new SimpleDataSourceContainer("c", null, config(url)), "targetAddress");
    }

    @Test
    void targetAddressFromUrlHostsElseConfiguredHost() {
        // A URL without hosts is shown as written, unless it is a legacy one
        assertEquals("mongodb:///db", target("mongodb:///db"));
        // Legacy scheme: the URL's host other:1 is ignored, and the configured hostA:27018 is
        // reported.
        assertEquals("hostA:27018", target("mongo://other:1/db"));
        assertEquals("hostA:27018", target(null));
        assertNull(provider.getObjectInformation(new SimpleDataSourceContainer("c", null, config(null)), "other"));
        assertNull(provider.getObjectInformation(null, "targetAddress"));
    }
}
