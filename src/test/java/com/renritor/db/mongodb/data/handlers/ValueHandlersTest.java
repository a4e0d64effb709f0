package com.renritor.db.mongodb.data.handlers;

import com.renritor.model.document.data.DBDocumentElement;
import com.renritor.model.document.data.DBMapValue;

import java.util.UUID;

import org.bson.types.ObjectId;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ValueHandlersTest {

    private static final String OID = "5f1d7a2b9c8e4a3b2c1d0e9f";

    @Test
    void editedObjectTextBecomesUuidOrObjectIdOnlyInTheirForm() throws Exception {
        UUID uuid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        MongoObjectValueHandler handler = MongoObjectValueHandler.INSTANCE;
        assertEquals(uuid, handler.getValueFromObject(null, null, " " + uuid + " ", false, true));
        assertEquals(new ObjectId(OID), handler.getValueFromObject(null, null, OID, false, true));
        assertEquals("1-2-3-4-5", handler.getValueFromObject(null, null, "1-2-3-4-5", false, true));
        assertEquals("x".repeat(36), handler.getValueFromObject(null, null, "x".repeat(36), false, true));
    }

    @Test
    void objectIdIsReadFromHexOnly() throws Exception {
        MongoIdValueHandler handler = MongoIdValueHandler.INSTANCE;
        DBDocumentElement element = element();
        assertSame(element, handler.getValueFromObject(null, null, element, true, true));
        assertNull(handler.getValueFromObject(null, null, null, false, true));
        assertThrows(DBCException.class, () -> handler.getValueFromObject(null, null, "not-an-id", false, true));
        assertThrows(DBCException.class, () -> handler.getValueFromObject(null, null, OID + "0", false, true));
    }

    private static DBDocumentElement element() {
        return new DBDocumentElement("ObjectId", new ObjectId(OID), DBMapValue.MapValueType.OBJECT_ID);
    }
}
