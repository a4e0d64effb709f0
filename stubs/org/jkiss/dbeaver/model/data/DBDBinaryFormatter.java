/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.data;

/**
 * Turns bytes to text (e.g. hex).
 */
public interface DBDBinaryFormatter {

    String toString(byte[] bytes, int offset, int length);
}
