/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.struct;

/**
 * Object search helper a data source may offer as an adapter.
 */
public interface DBSStructureAssistant {
}
