/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * The data source does not support what was asked.
 */
public class DBCFeatureNotSupportedException extends DBCException {

    public DBCFeatureNotSupportedException() {
        super("Feature not supported");
    }
}
