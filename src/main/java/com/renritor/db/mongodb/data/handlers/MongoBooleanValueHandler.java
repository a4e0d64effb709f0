/*
 * Maps MongoDB values to Java Boolean for the data viewer. The declared value type is always
 * Boolean, and any incoming object is converted with CommonUtils.toBoolean rather than checked or
 * cast. One shared instance serves every attribute because the handler keeps no state.
 */
package com.renritor.db.mongodb.data.handlers;

import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGCustomStatement;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;
import org.jkiss.utils.CommonUtils;

/**
 * Boolean value handler
 */
public class MongoBooleanValueHandler extends MongoBaseValueHandler {

    public static final MongoBooleanValueHandler INSTANCE = new MongoBooleanValueHandler();

    @NotNull
    @Override
    public Class<Boolean> getValueObjectType(@NotNull DBSTypedObject attribute)
    {
        return Boolean.class;
    }

    @Override
    public Boolean getValueFromObject(@NotNull DBCSession session, @NotNull DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException
    {
        // Conversion does not throw for unexpected object types, and the copy and validateValue
        // flags have no effect here.
        return CommonUtils.toBoolean(object);
    }

    @Override
    protected void bindParameter(MGSession session, MGCustomStatement statement, DBSTypedObject paramType, int paramIndex, Object value) throws DBCException {

    }

}
