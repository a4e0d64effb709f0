/*
 * Holds MongoDB credential settings, the authentication mechanism and the source database, on top
 * of the native user and password credentials. The mechanism is offered as a property whose
 * choices MechanismListProvider takes from this instance's supported list. That list and the first
 * mechanism are fixed at construction, so each auth model chooses its own set.
 */
package com.renritor.db.mongodb.auth;

import com.renritor.db.mongodb.MGConstants;

import java.util.List;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.Property;

public class MGAuthModelCredentials extends AuthModelDatabaseNativeCredentials {

    /**
     * Starts as "admin", but MGAuthModelDefault.loadCredentials always overwrites it with whatever
     * the configuration holds, even an empty value.
     */
    private String sourceDatabase = "admin";

    @Nullable
    private String mechanism;
    /**
     * The list reference is stored as given and never changes.
     */
    private final List<String> supportedMechanisms;

    public MGAuthModelCredentials() {
        this(MGConstants.SUPPORTED_AUTH_MECHANISMS, null);
    }

    /**
     * Package-private, so only classes in this package, such as the FerretDB model, choose a
     * narrower list and a starting mechanism.
     */
    MGAuthModelCredentials(List<String> supportedMechanisms, @Nullable String mechanism) {
        this.supportedMechanisms = supportedMechanisms;
        this.mechanism = mechanism;
    }

    @Property(listProvider = MechanismListProvider.class)
    public String getMechanism() {
        return mechanism;
    }

    public void setMechanism(@Nullable String mechanism) {
        this.mechanism = mechanism;
    }

    @Property
    public String getSourceDatabase() {
        return sourceDatabase;
    }

    public void setSourceDatabase(String sourceDatabase) {
        this.sourceDatabase = sourceDatabase;
    }

    List<String> getSupportedMechanisms() {
        return supportedMechanisms;
    }

}
