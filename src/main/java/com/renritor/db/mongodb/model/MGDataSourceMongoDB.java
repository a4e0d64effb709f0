/*
 * Plain MongoDB data source that reports its type name and allows server-side eval only below
 * server 4.2 when the forceClientSideJS connection property is not true.
 */
package com.renritor.db.mongodb.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class MGDataSourceMongoDB extends MGDataSource {

    public MGDataSourceMongoDB(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        super(monitor, container);
    }

    @Override
    public boolean isEvalSupported() {
        // Not for 4.2.0 and above or if forced client-side JS eval is set
        return !isServerVersionAtLeast(4, 2) && !CommonUtils.toBoolean(getContainer().getConnectionConfiguration().getProperty("forceClientSideJS"));
    }

    @Override
    public String getDatabaseType() {
        return "MongoDB";
    }

}
