package com.renritor.model;

import com.renritor.db.mongodb.model.MGSQLDialect;

import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NoSQLConstantsTest {

    /** As MGSession routes a query: comments stripped with the dialect, then the whole text matched. */
    private static boolean isSql(String query) {
        return NoSQLConstants.SQL_PATTERN.matcher(SQLUtils.stripComments(MGSQLDialect.INSTANCE, query)).matches();
    }

    @Test
    void sqlVerbsGoToSqlAndEverythingElseToJavaScript() {
        for (String sql : new String[]{"SELECT * FROM c", "  insert into c (a) values (1)", "Update c set a = 1",
            "delete from c", "CREATE TABLE t (a int)", "drop table t", "ALTER TABLE t ADD b int", "use test",
            "-- note\nSELECT a\nFROM c", "/* db.c.find() */ select * from c"}) {
            assertTrue(isSql(sql), sql);
        }
        for (String js : new String[]{"db.c.find()", "users.find()", "selected.forEach(print)", "update_log.count()",
            "print('SELECT 1')", "/* SELECT */ db.c.find()", "-- SELECT\ndb.c.find()", "var x = 1;\nselect", ""}) {
            assertFalse(isSql(js), js);
        }
    }
}
