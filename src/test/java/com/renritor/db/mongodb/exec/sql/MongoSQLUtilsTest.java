package com.renritor.db.mongodb.exec.sql;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.bson.Document;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MongoSQLUtilsTest {

    private static final String OID = "5f1d7a2b9c8e4a3b2c1d0e9f";

    private static Document query(String condition) throws Exception {
        return MongoSQLUtils.convertExpressionToObject(CCJSqlParserUtil.parseCondExpression(condition));
    }

    /** Compares as extended JSON, so nested Document and BasicDBObject compare alike. */
    private static void assertQuery(String expectedJson, String condition) throws Exception {
        assertEquals(Document.parse(expectedJson).toJson(), query(condition).toJson(), condition);
    }

    @Test
    void comparisonsBecomeOperators() throws Exception {
        assertQuery("{a: 1}", "a = 1");
        assertQuery("{a: {$ne: 'x', $exists: true}}", "a <> 'x'");
        assertQuery("{a: {$ne: 1, $exists: true}}", "a != 1");
        assertQuery("{a: {$gt: 1}}", "a > 1");
        assertQuery("{a: {$gte: 1}}", "a >= 1");
        assertQuery("{a: {$lt: 1}}", "a < 1");
        assertQuery("{a: {$lte: 1}}", "a <= 1");
        assertQuery("{a: {$eq: null}}", "a IS NULL");
        assertQuery("{a: {$ne: null}}", "a IS NOT NULL");
        assertQuery("{a: {$gte: 1, $lte: 5}}", "a BETWEEN 1 AND 5");
        assertQuery("{a: {$in: [1, 'b']}}", "a IN (1, 'b')");
        assertQuery("{a: {$nin: [1, 2]}}", "a NOT IN (1, 2)");
        assertQuery("{a: {$not: {$gte: 1, $lte: 5}}}", "a NOT BETWEEN 1 AND 5");
    }

    @Test
    void andOrNestEachSideInItsOwnDocument() throws Exception {
        assertQuery("{$and: [{$and: [{a: 1}, {a: 2}]}, {b: 3}]}", "a = 1 AND a = 2 AND b = 3");
        assertQuery("{$or: [{a: 1}, {$and: [{b: 2}, {c: 3}]}]}", "a = 1 OR (b = 2 AND c = 3)");
        assertQuery("{a: 1}", "(a = 1)");
    }

    @Test
    void idStringsBecomeObjectIds() throws Exception {
        assertQuery("{_id: {$oid: '" + OID + "'}}", "_id = '" + OID + "'");
        assertQuery("{_id: {$ne: {$oid: '" + OID + "'}, $exists: true}}", "\"_id\" <> '" + OID + "'");
        assertQuery("{_id: {$in: [{$oid: '" + OID + "'}, 'zz']}}", "_id IN ('" + OID + "', 'zz')");
        // Only _id; elsewhere a hex string stays a string
        assertQuery("{ref: '" + OID + "'}", "ref = '" + OID + "'");
    }

    @Test
    void likeBecomesAnchoredRegex() throws Exception {
        assertQuery("{a: {$regex: {$regularExpression: {pattern: '^ab.*x.$', options: ''}}}}", "a LIKE 'ab%x_'");
        assertQuery("{a: {$not: {$regularExpression: {pattern: '^a\\\\.b$', options: ''}}, $exists: true}}", "a NOT LIKE 'a.b'");
        assertQuery("{a: {$regex: {$regularExpression: {pattern: '^x$', options: 'i'}}}}", "a ILIKE 'x'");
    }

    @Test
    void valueLiteralsAreTyped() throws Exception {
        assertQuery("{a: -5}", "a = -5");
        assertQuery("{a: 2.5}", "a = +2.5");
        assertQuery("{a: true}", "a = TRUE");
        assertQuery("{a: false}", "a = false");
        assertQuery("{'x.y': {$oid: '" + OID + "'}}", "\"x\".\"y\" = ObjectId('" + OID + "')");
        assertQuery("{d: {$date: '2020-01-02T03:04:05Z'}}", "d = ISODate('2020-01-02T03:04:05Z')");
        // INSERT/UPDATE values: TRUE/false parse as BooleanValue and stay booleans
        assertEquals(Boolean.TRUE, MongoSQLUtils.convertValueExpressionToObject(CCJSqlParserUtil.parseExpression("TRUE")));
        assertEquals(Boolean.FALSE, MongoSQLUtils.convertValueExpressionToObject(CCJSqlParserUtil.parseExpression("false")));
    }

    @Test
    void unsupportedFormsFailWithDBCException() {
        for (String condition : new String[]{
            "a = b", "1 = a", "a = f(1)", "a = ObjectId('" + OID + "', 1)", "a = NULL", "NOT a = 1", "a IN (SELECT b FROM c)"}) {
            assertThrows(DBCException.class, () -> query(condition), condition);
        }
    }

    @Test
    void filterBecomesQueryOnlyWhenItHasConditions() throws Exception {
        assertNull(MongoSQLUtils.makeQueryFromFilter(null, null));
        DBDDataFilter filter = new DBDDataFilter();
        assertNull(MongoSQLUtils.makeQueryFromFilter(null, filter));
        filter.setWhere("a = = 1");
        assertThrows(DBCException.class, () -> MongoSQLUtils.makeQueryFromFilter(null, filter));
    }
}
