/*
 * Native authentication model for DocumentDB, using plain native credentials with no mechanism or
 * source database.
 */
package com.renritor.db.mongodb.auth;

import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;

public class MGAuthModelDocumentDB extends AuthModelDatabaseNative<AuthModelDatabaseNativeCredentials> {

    public static final String ID = "documentdb_default";


}
