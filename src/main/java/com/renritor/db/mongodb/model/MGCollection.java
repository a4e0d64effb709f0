/*
 * Holds a collection's name, its database and whether it exists on the server, and maps the entity
 * API onto the server collection. The server collection is looked up by the current name on each
 * access. The only attribute is an inner object that reaches the data source through this
 * collection. The read, insert, update and delete methods each cast the session to MGSession,
 * build one statement, run it and return the statement or its row count.
 */
package com.renritor.db.mongodb.model;

import com.renritor.db.mongodb.MGConstants;
import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.exec.sql.MGDeleteStatement;
import com.renritor.db.mongodb.exec.sql.MGInsertStatement;
import com.renritor.db.mongodb.exec.sql.MGSelectStatement;
import com.renritor.db.mongodb.exec.sql.MGUpdateStatement;
import com.mongodb.client.MongoCollection;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * A MongoDB collection. Its rows are whole documents, held by the one "document" attribute: rows
 * are read through MGSelectStatement and changed through the insert, update and delete statements.
 */
public class MGCollection implements DBSEntity, DBSDataManipulator, DBPNamedObject2, DBPSaveableObject {

    private final MGDatabase database;
    /**
     * An inner class, so its getDataSource goes through this collection's database.
     */
    private final DocumentAttribute documentAttribute = new DocumentAttribute();
    private String name;
    /**
     * Whether the collection exists on the server; collections built from the server listing in
     * MGDatabase pass true.
     */
    private boolean persisted;

    public MGCollection(MGDatabase database, String name, boolean persisted) {
        this.database = database;
        this.name = name;
        this.persisted = persisted;
    }

    public MGDatabase getDatabase() {
        return database;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public MGDataSource getDataSource() {
        return database.getDataSource();
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }

    @Override
    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public String getFullyQualifiedName(DBPEvaluationContext context) {
        // For database "shop" and collection "orders" this gives "shop.orders"; the context
        // argument is not used.
        return database.getName() + "." + name;
    }

    public MongoCollection<Document> getMongoCollection(MGSession session) throws DBCException {
        // No driver handle is kept: after setName, the next call addresses the collection under
        // the new name.
        return database.getDatabase(session).getCollection(name);
    }

    public DocumentAttribute getDocumentAttribute() {
        return documentAttribute;
    }

    @Override
    public List<DocumentAttribute> getAttributes(@NotNull DBRProgressMonitor monitor) {
        // Always a one-element, unmodifiable list holding the whole-document attribute.
        return Collections.singletonList(documentAttribute);
    }

    @Override
    public DocumentAttribute getAttribute(@NotNull DBRProgressMonitor monitor, @NotNull String attributeName) {
        // An exact, case-sensitive match against the attribute's constant name; any other name
        // gives null.
        return documentAttribute.getName().equals(attributeName) ? documentAttribute : null;
    }

    public String getAttributeName(DBSAttributeBase attribute) {
        return attribute.getName();
    }

    /**
     * The value as SQL text, for the statement text only: documents as their JSON.
     */
    public String getAttributeValue(DBSAttributeBase attribute, Object value) {
        // For example, null gives null, 42 gives 42 and true gives true, all without quotes.
        if (value instanceof MGDocument document) {
            StringWriter json = new StringWriter();
            document.serializeDocument(null, json);
            return json.toString();
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // Any other value becomes quoted text with single quotes doubled: O'Brien gives
        // 'O''Brien'.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    @Override
    public DBCStatement readData(DBCSession session, DBDDataFilter dataFilter, long firstRow, long maxRows) throws DBCException {
        MGSelectStatement statement;
        try {
            statement = new MGSelectStatement((MGSession) session, this, dataFilter);
        } catch (DBCException e) {
            // Callers may only receive DBCException, so one is rethrown unchanged and any other
            // DBException is wrapped with the same message.
            throw e;
        } catch (DBException e) {
            throw new DBCException(e.getMessage(), e);
        }
        // The row range is set before the statement runs; the caller then reads the rows from the
        // returned statement.
        statement.setLimit(firstRow, maxRows);
        statement.executeStatement();
        return statement;
    }

    @Override
    public long insertData(DBCSession session, DBSAttributeBase[] attributes, Object[] values) throws DBCException {
        MGInsertStatement statement = new MGInsertStatement((MGSession) session, this, attributes, values);
        // The values go to the constructor and are added again as the row to insert.
        statement.addRowValues(values);
        statement.executeStatement();
        // The result is the row count the statement reports after it runs.
        return statement.getUpdateRowCount();
    }

    @Override
    public long updateData(DBCSession session, DBSAttributeBase[] updateAttributes, DBSAttributeBase[] keyAttributes, Object[] values) throws DBCException {
        MGUpdateStatement statement = new MGUpdateStatement((MGSession) session, this, updateAttributes, keyAttributes, values);
        statement.addRowValues(values);
        statement.executeStatement();
        return statement.getUpdateRowCount();
    }

    @Override
    public long deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, Object[] keyValues) throws DBCException {
        MGDeleteStatement statement = new MGDeleteStatement((MGSession) session, this, keyAttributes, keyValues);
        // Unlike insert and update, no row values are added; the key values reach the statement
        // only through its constructor.
        statement.executeStatement();
        return statement.getUpdateRowCount();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The whole document of a row.
     */
    public class DocumentAttribute implements DBSEntityAttribute {

        @NotNull
        @Override
        public String getName() {
            // The same constant for every collection, which is the name getAttribute compares
            // against.
            return MGConstants.DOCUMENT_ATTR_NAME;
        }

        @Override
        public String getTypeName() {
            return "Document";
        }

        @Override
        public int getTypeID() {
            return 2;
        }

        @Override
        public DBPDataKind getDataKind() {
            // The data kind is resolved by the data source from this type name and id, the same
            // lookup MGDataType uses.
            return getDataSource().resolveDataKind(getTypeName(), getTypeID());
        }

        @Override
        public MGDataSource getDataSource() {
            return MGCollection.this.getDataSource();
        }
    }
}
