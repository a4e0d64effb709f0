/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The commands queued by object managers, saved in order by saveChanges: all are validated first,
 * then each runs in a meta session of its object's data source and leaves the queue once saved.
 */
public class DBECommandContext {

    private final List<DBECommand<?>> commands = new ArrayList<>();

    public void addCommand(DBECommand<?> command) {
        commands.add(command);
    }

    public List<DBECommand<?>> getCommands() {
        return new ArrayList<>(commands);
    }

    public void saveChanges(DBRProgressMonitor monitor, Map<String, Object> options) throws DBException {
        for (DBECommand<?> command : commands) {
            command.validateCommand(monitor, options);
        }
        while (!commands.isEmpty()) {
            DBECommand<?> command = commands.get(0);
            try (DBCSession session = DBUtils.openMetaSession(monitor, command.getObject(), command.getTitle())) {
                command.execute(monitor, session, options);
            } catch (RuntimeException e) {
                throw new DBException("Can't " + command.getTitle() + ": " + e.getMessage(), e);
            }
            commands.remove(0);
        }
    }
}
