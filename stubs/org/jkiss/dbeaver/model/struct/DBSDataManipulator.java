/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * A data container whose rows can be inserted, updated and deleted. Each call returns the number
 * of rows changed.
 */
public interface DBSDataManipulator extends DBSDataContainer {

    /**
     * Inserts one row: values[i] is the value of attributes[i].
     */
    long insertData(DBCSession session, DBSAttributeBase[] attributes, Object[] values) throws DBCException;

    /**
     * Updates the row the keys select: values holds the updated values in the order of
     * updateAttributes, then the key values in the order of keyAttributes.
     */
    long updateData(DBCSession session, DBSAttributeBase[] updateAttributes, DBSAttributeBase[] keyAttributes, Object[] values) throws DBCException;

    /**
     * Deletes the row the keys select: keyValues[i] is the value of keyAttributes[i].
     */
    long deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, Object[] keyValues) throws DBCException;
}
