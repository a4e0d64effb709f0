package com.renritor.db.mongodb.internal;

/**
 * Texts shown by the plug-in: provider properties and user actions.
 */
public class MGMessages {

    /**
     * Public and not final, so the texts can be reassigned at runtime.
     */
    public static String prop_show_all_databases = "Show all databases";
    public static String prop_show_all_databases_tip = "Show all databases on the server, not only the one given in the connection";
    public static String action_create_user = "Create user";
    public static String action_update_user = "Update user";

    /**
     * Holds static texts only; never instantiated.
     */
    private MGMessages() {
    }
}
