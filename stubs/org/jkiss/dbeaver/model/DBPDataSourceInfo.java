/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import java.util.Collection;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * What a connected data source tells about its server and driver.
 */
public interface DBPDataSourceInfo {

    boolean isReadOnlyData();

    boolean isReadOnlyMetaData();

    String getDatabaseProductName();

    String getDatabaseProductVersion();

    Map<String, Object> getDatabaseProductDetails();

    Version getDatabaseVersion();

    String getDriverName();

    String getDriverVersion();

    String getSchemaTerm();

    String getProcedureTerm();

    String getCatalogTerm();

    boolean supportsTransactions();

    boolean supportsSavepoints();

    boolean supportsReferentialIntegrity();

    boolean supportsIndexes();

    boolean supportsStoredCode();

    Collection<DBPTransactionIsolation> getSupportedTransactionsIsolation();

    boolean isDynamicMetadata();
}
