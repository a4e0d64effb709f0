/*
 * Describes the capabilities and version details of a MongoDB connection to the data source
 * framework. The product name comes from the owning data source. Build details are fetched lazily
 * by running the buildInfo command against the "local" database and are then cached in a field.
 * The product version string and the parsed OSGi Version both come from that cached map's
 * "version" entry. The driver version is read from the installed OSGi driver bundle.
 */
package com.renritor.db.mongodb.model;

import com.mongodb.client.MongoClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPTransactionIsolation;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceInfo;
import org.jkiss.utils.CommonUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Mongo data source information
 */
public class MGDataSourceInfo extends AbstractDataSourceInfo {
    private static final Log log = Log.getLog(MGDataSourceInfo.class);

    private final MGDataSource dataSource;
    private final MongoClient client;
    /**
     * Cached buildInfo reply, which stays null until getDatabaseProductDetails first runs.
     */
    private Map<String, Object> databaseVersion;

    public MGDataSourceInfo(MGDataSource dataSource, MongoClient client) {
        this.dataSource = dataSource;
        this.client = client;
    }

    @Override
    public boolean isReadOnlyData() {
        return false;
    }

    @Override
    public boolean isReadOnlyMetaData() {
        return false;
    }

    @Override
    public String getDatabaseProductName() {
        return dataSource.getDatabaseType();
    }

    @Override
    public String getDatabaseProductVersion() {
        Map<String, Object> productDetails = getDatabaseProductDetails();
        return CommonUtils.toString(productDetails.get("version"));
    }

    @NotNull
    @Override
    public Map<String, Object> getDatabaseProductDetails() {
        // The command only runs when nothing is cached, so later calls reuse the same map.
        if (databaseVersion == null) {
            try {
                databaseVersion = client.getDatabase("local").runCommand(new Document("buildInfo", 1));
            } catch (Exception e) {
                log.warn("Error getting build info", e);
            }
            // A failed command also leaves an empty map in the cache, so it is never retried and
            // later lookups of "version" find nothing.
            if (databaseVersion == null) {
                databaseVersion = new HashMap<>();
            }
        }
        return databaseVersion;
    }

    @Override
    public Version getDatabaseVersion() {
        // OSGi Version expects "major.minor.micro[.qualifier]", for example "4.4.6", so a suffix
        // such as "-rc1" is cut off first.
        return Version.parseVersion(getDatabaseProductVersion().replaceAll("[^\\d.].*", ""));
    }

    @Override
    public String getDriverName() {
        return "MongoDB Java Driver";
    }

    @Override
    public String getDriverVersion() {
        // The version is taken from the installed bundle, not from the server, so it reflects the
        // client library.
        return getDriverBundle().getVersion().toString();
    }

    private Bundle getDriverBundle() {
        // A missing bundle raises IllegalStateException, which getDriverVersion passes on to its
        // caller.
        Bundle bundle = Platform.getBundle("org.mongodb.mongo-java-driver");
        if (bundle == null) {
            throw new IllegalStateException("Mongo driver bundle 'org.mongodb.mongo-java-driver' not found");
        }
        return bundle;
    }

    @Override
    public String getSchemaTerm() {
        return null;
    }

    @Override
    public String getProcedureTerm() {
        return null;
    }

    @Override
    public String getCatalogTerm() {
        // Each Mongo database is presented under the catalog term.
        return "Database";
    }

    @Override
    public boolean supportsTransactions() {
        return true;
    }

    @Override
    public boolean supportsSavepoints() {
        return false;
    }

    @Override
    public boolean supportsReferentialIntegrity() {
        return false;
    }

    @Override
    public boolean supportsIndexes() {
        return true;
    }

    @Override
    public boolean supportsStoredCode() {
        return true;
    }

    @Override
    public Collection<DBPTransactionIsolation> getSupportedTransactionsIsolation() {
        return null;
    }

    @Override
    public boolean isDynamicMetadata() {
        return true;
    }
}
