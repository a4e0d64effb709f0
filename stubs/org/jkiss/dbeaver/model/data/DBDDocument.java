/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A document value (such as a JSON document): an id, properties, a root node and a text form.
 */
public interface DBDDocument extends DBDValue {

    Object getDocumentId();

    /**
     * A property of the document by name (e.g. "id", "createTime"), or null.
     */
    Object getDocumentProperty(String name);

    /**
     * The MIME type of the text form.
     */
    String getDocumentContentType();

    /**
     * The document's content as a tree of nodes.
     */
    Object getRootNode();

    void serializeDocument(DBRProgressMonitor monitor, Writer writer) throws IOException, DBException;

    /**
     * Replaces the content with the document read from the text form.
     */
    void updateDocument(DBRProgressMonitor monitor, Reader reader) throws IOException, DBException;
}
