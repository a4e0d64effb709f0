/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.edit;

import org.jkiss.dbeaver.model.edit.DBEPersistAction;

/**
 * A persist action that does its work itself in afterExecute: it has no script for the session.
 */
public abstract class DirectDatabasePersistAction implements DBEPersistAction {

    private final String title;

    protected DirectDatabasePersistAction(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getScript() {
        return null;
    }
}
