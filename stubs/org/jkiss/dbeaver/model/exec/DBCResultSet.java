/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * The rows of an executed statement, read forward with nextRow.
 */
public interface DBCResultSet extends AutoCloseable {

    DBCSession getSession();

    DBCStatement getSourceStatement();

    Object getAttributeValue(int index) throws DBCException;

    Object getAttributeValue(String name) throws DBCException;

    /**
     * Moves to the next row; false after the last one.
     */
    boolean nextRow() throws DBCException;

    boolean moveTo(int position) throws DBCException;

    String getResultSetName() throws DBCException;

    /**
     * A feature of this result set by name (e.g. "document"), or null.
     */
    Object getFeature(String name);

    @Override
    void close();
}
