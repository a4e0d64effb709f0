package com.renritor.model.document;

import com.renritor.model.document.data.DBMapValue;

import java.io.Reader;
import java.io.Writer;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * Implemented by a document data source: converts its native documents to and from JSON text and
 * the wrapped map values shown to the user.
 */
public interface DocumentDataManager<DS extends DBPDataSource, NATIVE> {

    /**
     * Writes into the given writer and leaves it open.
     */
    void serializeDocument(NATIVE document, Writer writer);

    NATIVE deserializeDocument(Reader reader);

    DBMapValue<DS> convertNativeDocumentToMap(NATIVE document);

    /**
     * DBMapValue.toJson passes this result straight to serializeDocument, so the two must agree on
     * the native form.
     */
    NATIVE convertMapToNativeDocument(DBMapValue<DS> map);

    /**
     * The data type of a document value of the given value type id.
     */
    DBSDataType getDocumentDataType(int valueType);
}
