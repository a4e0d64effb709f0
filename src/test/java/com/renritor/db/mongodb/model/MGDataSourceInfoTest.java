/*
 * Checks that MGDataSourceInfo, given a client whose commands cannot succeed, reports an empty
 * database version instead of throwing.
 */
package com.renritor.db.mongodb.model;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

import static org.junit.jupiter.api.Assertions.*;

class MGDataSourceInfoTest {

    @Test
    void failedBuildInfoGivesAnEmptyVersion() {
        MongoClient client = MongoClients.create("mongodb://127.0.0.1:1");
        // A closed client fails any command at once, so the test needs no server and waits on no
        // timeout.
        client.close();
        assertEquals(Version.emptyVersion, new MGDataSourceInfo(null, client).getDatabaseVersion());
    }
}
