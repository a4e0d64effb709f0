package com.renritor.model.document.data;

/**
 * A typed value inside a document that is shown in its function form, e.g. ObjectId("...").
 */
public class DBDocumentElement {

    private final String name;
    private final Object value;
    private final DBMapValue.MapValueType type;

    public DBDocumentElement(String name, Object value, DBMapValue.MapValueType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * The wrapped native value.
     */
    public Object objectValue() {
        return value;
    }

    @Override
    public String toString() {
        // Example: name "ObjectId" and value abc print as ObjectId("abc"). The value is printed
        // with toString.
        return name + "(\"" + value + "\")";
    }
}
