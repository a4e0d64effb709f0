/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.data;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDContent;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;

/**
 * Base of content values: the data source and the modified flag.
 */
public abstract class AbstractContent implements DBDContent {

    protected final DBPDataSource dataSource;
    protected boolean modified;

    protected AbstractContent(DBPDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public String toString() {
        String text = getDisplayString(DBDDisplayFormat.UI);
        return text == null ? "[NULL]" : text;
    }
}
