/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import java.util.Collection;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * The data types of a data source.
 */
public interface DBPDataTypeProvider {

    DBPDataKind resolveDataKind(String typeName, int typeID);

    DBSDataType resolveDataType(DBRProgressMonitor monitor, String typeFullName) throws DBException;

    Collection<? extends DBSDataType> getLocalDataTypes();

    DBSDataType getLocalDataType(String typeName);

    DBSDataType getLocalDataType(int typeID);

    String getDefaultDataTypeName(DBPDataKind dataKind);
}
