package com.renritor.model.document.data;

import com.renritor.model.document.DocumentDataManager;

import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * Document helpers.
 */
public class DBDocumentUtils {

    /**
     * The data source's document manager, or null when it is not a document data source.
     */
    public static DocumentDataManager<?, ?> getDocumentDataManager(DBPDataSource dataSource) {
        // The data source itself implements the manager; nothing is looked up.
        return dataSource instanceof DocumentDataManager<?, ?> manager ? manager : null;
    }
}
