package com.renritor.model.document.data;

/**
 * An attribute (field) of a map value: it knows the map it belongs to.
 */
public interface DBMapElement {

    /**
     * The map that holds this attribute.
     */
    DBMapValue<?> getContainer();
}
