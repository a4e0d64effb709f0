/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

public interface DBPWorkspace {

    /**
     * The folder where the host and its plug-ins keep their own files.
     */
    Path getMetadataFolder();
}
