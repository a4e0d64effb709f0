package com.renritor.model.document.data;

import com.renritor.model.document.DocumentDataManager;

import java.io.StringWriter;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDComplexValue;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * A document (or nested object) as a map of wrapped values. The map is kept by reference, so the
 * caller may fill it after construction; the parent (the value holding this one) is not kept.
 */
public class DBMapValue<DS extends DBPDataSource> implements DBDComplexValue {

    /**
     * Kinds of typed values kept as {@link DBDocumentElement}.
     */
    public enum MapValueType {
        OBJECT_ID
    }

    private final DS dataSource;
    private Map<String, Object> map;

    public DBMapValue(DS dataSource, Object parent, Map<String, Object> map) {
        this.dataSource = dataSource;
        this.map = map;
    }

    @Override
    public Map<String, Object> getRawValue() {
        return map;
    }

    @Override
    public boolean isNull() {
        // Also true after release.
        return map == null;
    }

    @Override
    public boolean isModified() {
        // Always reports unchanged; changes are not tracked at this level.
        return false;
    }

    @Override
    public void release() {
        // After release, isNull is true and every attribute reads as null.
        map = null;
    }

    public Object getAttributeValue(DBSAttributeBase attribute) {
        // Fields are found by attribute name; a missing field reads as null.
        return map == null ? null : map.get(attribute.getName());
    }

    /**
     * The map as JSON, written by the data source's document manager in a form its parser reads
     * back with the value types kept.
     */
    public String toJson() {
        DocumentDataManager<?, ?> manager = DBDocumentUtils.getDocumentDataManager(dataSource);
        if (manager == null) {
            throw new IllegalStateException("Data source " + dataSource + " does not handle documents");
        }
        // Unchecked cast. The manager is this value's own data source, so its DS type matches.
        return toJson((DocumentDataManager<DS, ?>) manager);
    }

    private <N> String toJson(DocumentDataManager<DS, N> manager) {
        StringWriter writer = new StringWriter();
        // Converting to the native document first lets the manager's serializer write the typed
        // forms.
        manager.serializeDocument(manager.convertMapToNativeDocument(this), writer);
        return writer.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(map);
    }
}
