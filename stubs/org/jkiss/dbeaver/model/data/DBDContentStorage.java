/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The stored data of a content value, read as bytes or text.
 */
public interface DBDContentStorage {

    InputStream getContentStream() throws IOException;

    Reader getContentReader() throws IOException;

    long getContentLength();

    String getCharset();

    DBDContentStorage cloneStorage(DBRProgressMonitor monitor) throws IOException;
}
