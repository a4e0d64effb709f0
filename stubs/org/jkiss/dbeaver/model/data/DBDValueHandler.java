/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Reads, converts, shows and binds the values of one kind of attribute.
 */
public interface DBDValueHandler {

    /**
     * The Java class of the values this handler gives.
     */
    Class<?> getValueObjectType(DBSTypedObject attribute);

    /**
     * The MIME type of the values' text form.
     */
    String getValueContentType(DBSTypedObject attribute);

    String getValueDisplayString(DBSTypedObject column, Object value, DBDDisplayFormat format);

    /**
     * Converts an object (e.g. edited text or another value) to a value of this handler; copy asks
     * for a value independent of the object.
     */
    Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException;

    /**
     * Reads the value of the attribute at index from the current row.
     */
    Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException;

    void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject columnMetaData, int index, Object value) throws DBCException;

    /**
     * A new empty value for the type.
     */
    Object createNewValueObject(DBCSession session, DBSTypedObject type) throws DBCException;

    /**
     * The filter operators the attribute's values allow.
     */
    DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute);
}
