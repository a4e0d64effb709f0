/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.runtime;

import java.nio.file.Path;

import org.jkiss.dbeaver.model.app.DBPPlatform;

/**
 * The running host. Its workspace metadata folder is <user home>/.renritor-host/metadata.
 */
public class DBWorkbench {

    private static final DBPPlatform PLATFORM =
        () -> () -> Path.of(System.getProperty("user.home"), ".renritor-host", "metadata");

    public static DBPPlatform getPlatform() {
        return PLATFORM;
    }
}
