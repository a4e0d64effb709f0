/*
 * FerretDB variant of the default model: new credentials offer only the FerretDB mechanism list
 * and start with SCRAM-SHA-256, which is also the load-time fallback.
 */
package com.renritor.db.mongodb.auth;

import com.renritor.db.mongodb.MGConstants;
import com.mongodb.MongoCredential;

public class MGAuthModelFerretDB extends MGAuthModelDefault {

    public static final String ID = "ferretdb_default";

    @Override
    public MGAuthModelCredentials createCredentials() {
        return new MGAuthModelCredentials(MGConstants.SUPPORTED_FERRETDB_AUTH_MECHANISMS, MongoCredential.SCRAM_SHA_256_MECHANISM);
    }

    @Override
    protected String getDefaultAuthMechanism() {
        return MongoCredential.SCRAM_SHA_256_MECHANISM;
    }
}
