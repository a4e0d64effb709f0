/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.exec;

/**
 * The phases of reconnecting an execution context; the host calls invalidateContext once for each
 * in this order.
 */
public enum DBCInvalidatePhase {
    BEFORE_INVALIDATE,
    INVALIDATE,
    AFTER_INVALIDATE
}
