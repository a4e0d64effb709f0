/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class IOUtils {

    public static void copyText(Reader reader, Writer writer) throws IOException {
        reader.transferTo(writer);
        writer.flush();
    }
}
