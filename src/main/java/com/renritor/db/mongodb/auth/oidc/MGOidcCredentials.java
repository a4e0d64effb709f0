package com.renritor.db.mongodb.auth.oidc;

import com.mongodb.MongoCredential;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * Builds the MONGODB-OIDC credential; MGUtils loads this class by name.
 */
public class MGOidcCredentials {

    /**
     * No instances: the class only offers the static create.
     */
    private MGOidcCredentials() {
    }

    /**
     * OIDC_HUMAN_CALLBACK gets the browser/refresh-token callback, any other mechanism the
     * client-credentials one.
     */
    public static MongoCredential create(DBPConnectionConfiguration connectionInfo, String mechanism, String user) {
        // MongoCredential is immutable, so withMechanismProperty returns a new credential; the
        // result must be returned, not this one.
        MongoCredential credential = MongoCredential.createOidcCredential(user);
        // Constant-first equals, so a null mechanism gets the machine callback.
        if ("OIDC_HUMAN_CALLBACK".equals(mechanism)) {
            return credential.withMechanismProperty(MongoCredential.OIDC_HUMAN_CALLBACK_KEY, new MGOIDCAuthHumanCallback(connectionInfo));
        }
        return credential.withMechanismProperty(MongoCredential.OIDC_CALLBACK_KEY, new MGOIDCAuthMachineCallback(connectionInfo));
    }
}
