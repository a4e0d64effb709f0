/*
 * Holds a user's roles as role and db documents and a password held only in memory. An existing
 * user is built from the server's user document and marked persisted; a new user starts with just
 * a name. getRoles and setRoles turn the roles to and from editable text, and the two command
 * builders check the name and password before copying the roles into a createUser or updateUser
 * command.
 */
package com.renritor.db.mongodb.model;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

/**
 * DocumentDB user. Roles are edited as text, "role" or "role@db" items separated by commas
 * ("admin" is the default database); the password is kept only until the server accepts it.
 */
public class MGDocumentDBUser extends MGUser {

    private final List<Document> roles = new ArrayList<>();
    private String password;

    public MGDocumentDBUser(MGDataSourceDocumentDB dataSource, Document userInfo) {
        super(dataSource, userInfo.getString("user"), true);
        // A user document without roles gives an empty list; only the role and db fields of each
        // entry are kept.
        for (Document role : userInfo.getList("roles", Document.class, List.of())) {
            roles.add(new Document("role", role.getString("role")).append("db", role.getString("db")));
        }
    }

    public MGDocumentDBUser(MGDataSourceDocumentDB dataSource, String name) {
        super(dataSource, name, false);
    }

    @Property(viewable = true, editable = true, order = 2)
    public String getRoles() {
        List<String> items = new ArrayList<>();
        for (Document role : roles) {
            items.add(role.getString("role") + "@" + role.getString("db"));
        }
        // For example, readWrite on shop and read on admin give "readWrite@shop, read@admin"; no
        // roles give an empty string.
        return String.join(", ", items);
    }

    public void setRoles(String rolesText) {
        roles.clear();
        // Null text counts as empty, which clears all roles.
        for (String item : CommonUtils.notEmpty(rolesText).split(",")) {
            String[] parts = item.trim().split("@", 2);
            if (!parts[0].isEmpty()) {
                // Split at the first "@" only: "readWrite@shop, clusterMonitor" gives readWrite on
                // shop and clusterMonitor on admin, while empty items such as in "a,,b" or "@shop"
                // are skipped.
                roles.add(new Document("role", parts[0]).append("db", parts.length > 1 ? parts[1] : "admin"));
            }
        }
    }

    @Property(editable = true, password = true, order = 3)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Document getCreateCommand() throws DBException {
        checkName();
        if (CommonUtils.isEmpty(password)) {
            throw new DBException("Password is required for a new user");
        }
        // The roles list is copied, so later role edits do not change the returned command's list.
        return new Document("createUser", name).append("pwd", password).append("roles", new ArrayList<>(roles));
    }

    public Document getUpdateCommand(boolean updateRoles, boolean updatePassword) throws DBException {
        checkName();
        // Only the requested parts are added: with both flags false the command is just updateUser
        // with the name.
        Document command = new Document("updateUser", name);
        if (updatePassword) {
            if (CommonUtils.isEmpty(password)) {
                throw new DBException("Password is empty");
            }
            command.append("pwd", password);
        }
        if (updateRoles) {
            command.append("roles", new ArrayList<>(roles));
        }
        return command;
    }

    private void checkName() throws DBException {
        if (CommonUtils.isEmpty(name)) {
            throw new DBException("User name is empty");
        }
    }
}
