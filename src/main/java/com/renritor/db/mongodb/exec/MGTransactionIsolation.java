/*
 * Describes one fixed transaction isolation level with code 0, titled Default and always reported
 * as enabled.
 */
package com.renritor.db.mongodb.exec;

import org.jkiss.dbeaver.model.DBPTransactionIsolation;

/**
 * Mongo transaction isolation
 */
public class MGTransactionIsolation implements DBPTransactionIsolation
{
    @Override
    public int getCode()
    {
        return 0;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public String getTitle()
    {
        return "Default";
    }
}
