/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

/**
 * Answers questions about objects by info type (e.g. "targetAddress" of a connection).
 */
public interface DBPInformationProvider {

    String getObjectInformation(DBPObject object, String infoType);
}
