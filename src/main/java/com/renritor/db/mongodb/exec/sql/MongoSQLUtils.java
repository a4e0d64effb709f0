/*
 * Translates DBeaver data filters into MongoDB query documents. It renders the filter as SQL
 * condition text, parses that text with JSqlParser, and walks the resulting expression tree into
 * nested Document and BasicDBObject values keyed by Mongo operators. parseExpression dispatches on
 * the node type: comparisons go to parseBinaryExpression, literal operands go to
 * parseValueExpression, and makeObjectCondition writes the final field entry, turning strings
 * compared with _id into ObjectId where they parse. The class also builds a plain SELECT statement
 * for a collection, rewrites Decimal128 values in fetched documents for data sources without
 * Decimal128 support, and converts standalone value expressions to Java objects. All members are
 * static and no mutable state is shared between calls.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.db.mongodb.model.MGDataSource;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;

import org.bson.BsonNull;
import org.bson.BsonRegularExpression;
import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.SQLConstants;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.utils.CommonUtils;

public class MongoSQLUtils {

    /**
     * Mongo query operator keys, placed as field names inside the generated filter documents.
     */
    public static final String OPER_NE = "$ne";
    public static final String OPER_EQ = "$eq";
    public static final String OPER_GT = "$gt";
    public static final String OPER_GTE = "$gte";
    public static final String OPER_LT = "$lt";
    public static final String OPER_LTE = "$lte";
    public static final String OPER_REGEX = "$regex";
    public static final String OPER_IN = "$in";
    public static final String OPER_NOT = "$not";
    public static final String OPER_EXISTS = "$exists";
    public static final String OPER_AND = "$and";
    public static final String OPER_OR = "$or";

    private static final Log log = Log.getLog(MongoSQLUtils.class);

    /**
     * Normalizes in place and returns the same instance, so callers can use it inline; values that
     * are neither a Map nor a List come back unchanged.
     */
    public static Object normalizeMongoValue(MGDataSource dataSource, Object value) {
        if (value instanceof Map) {
            normalizeDocument(dataSource, (Map<String, Object>) value);
        } else if (value instanceof List) {
            normalizeDocument(dataSource, (List<Object>) value);
        }
        return value;
    }

    /**
     * Rewrites the map through entry.setValue, so the caller's document is modified. A Decimal128
     * becomes a double only when the data source reports no Decimal128 support. Nested values are
     * descended into only when they are DBObject instances.
     */
    public static void normalizeDocument(MGDataSource dataSource, Map<String, Object> document) {
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            if (entry.getValue() instanceof Decimal128 && !dataSource.supportsDecimal128()) {
                entry.setValue(((Decimal128) entry.getValue()).doubleValue());
            } else if (entry.getValue() instanceof DBObject) {
                normalizeMongoValue(dataSource, entry.getValue());
            }
        }
    }

    /**
     * Only DBObject items, such as nested BasicDBObject documents or BasicDBList lists, are
     * visited and normalized recursively.
     */
    public static void normalizeDocument(MGDataSource dataSource, List<Object> items) {
        for (Object item : items) {
            if (item instanceof DBObject) {
                normalizeMongoValue(dataSource, item);
            }
        }
    }

    /**
     * Parses condition from filter expression and converts it to JSON object
     */
    public static Document makeQueryFromFilter(MGDataSource dataSource, DBDDataFilter filter) throws DBException {
        // Returns null rather than an empty document when there is nothing to filter.
        if (filter == null || !filter.hasConditions()) {
            return null;
        }
        StringBuilder condString = new StringBuilder();
        // The conditions are rendered to SQL text and parsed back into an expression tree, so the
        // translation below works only from the parsed tree and never from the filter objects
        // directly.
        SQLUtils.appendConditionString(filter, dataSource, null, condString, true);
        Expression expr = SQLSemanticProcessor.parseCondExpression(condString.toString());

        return convertExpressionToObject(expr);
    }

    /**
     * Each clause is appended only when the filter has conditions or ordering respectively; a null
     * filter yields just SELECT * FROM followed by the collection's qualified name.
     */
    public static String makeSQLQuery(MGCollection collection, DBDDataFilter filter) throws DBException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(collection.getFullyQualifiedName(DBPEvaluationContext.DML));
        if (filter != null && filter.hasConditions()) {
            sql.append(" WHERE ");
            SQLUtils.appendConditionString(filter, collection.getDataSource(), null, sql, true);
        }
        if (filter != null && filter.hasOrdering()) {
            sql.append(" ORDER BY ");
            SQLUtils.appendOrderString(filter, collection.getDataSource(), null, false, sql);
        }
        return sql.toString();
    }

    /**
     * A fresh Document is built per call, and AND and OR branches call this recursively, so each
     * branch becomes its own document inside the operator list.
     */
    public static Document convertExpressionToObject(Expression expression) throws DBCException {
        Document object = new Document();
        parseExpression(object, expression);
        return object;
    }

    private static void parseExpression(Document owner, Expression expr) throws DBCException {
        // AND and OR nodes are binary in the parse tree, so a chain like a = 1 AND b = 2 AND c = 3
        // yields nested two-element $and lists rather than one flat list of three.
        if (expr instanceof AndExpression) {
            BasicDBList list = new BasicDBList();
            list.add(convertExpressionToObject(((AndExpression) expr).getLeftExpression()));
            list.add(convertExpressionToObject(((AndExpression) expr).getRightExpression()));
            owner.put(OPER_AND, list);
        } else if (expr instanceof OrExpression) {
            BasicDBList list = new BasicDBList();
            list.add(convertExpressionToObject(((OrExpression) expr).getLeftExpression()));
            list.add(convertExpressionToObject(((OrExpression) expr).getRightExpression()));
            owner.put(OPER_OR, list);
        } else if (expr instanceof InExpression) {
            InExpression inExpression = (InExpression) expr;
            Expression leftExpression = inExpression.getLeftExpression();
            // IN is supported only with a column on the left and an expression list on the right;
            // any other shape throws before any key is written to owner.
            if (!(leftExpression instanceof Column)) {
                throw new DBCException("IN conditions mast have column on the left side");
            }
            if (!(inExpression.getRightExpression() instanceof ExpressionList)) {
                throw new DBCException("IN conditions mast have expression list on the right side");
            }
            String fieldName = unquote(((Column) leftExpression).getFullyQualifiedName());
            List<Object> values = new ArrayList<>();
            // Each listed value goes through parseValueExpression, so an unsupported literal
            // anywhere in the list fails the whole condition.
            for (Expression exp : (ExpressionList<? extends Expression>) inExpression.getRightExpression()) {
                Object fieldValue = parseValueExpression(exp);
                values.add(fieldValue);
            }
            // NOT IN maps to $nin; for example x IN (1, 2) becomes {x: {$in: [1, 2]}}.
            makeObjectCondition(owner, fieldName, values, inExpression.isNot() ? "$nin" : OPER_IN);
        } else if (expr instanceof Between) {
            Between between = (Between) expr;
            Expression left = between.getLeftExpression();
            if (!(left instanceof Column)) {
                throw new DBCException("Unsupported left operand: " + left);
            }
            String columnName = unquote(((Column) left).getFullyQualifiedName());
            // BETWEEN maps to an inclusive range: a BETWEEN 1 AND 5 becomes {a: {$gte: 1, $lte:
            // 5}}, and NOT BETWEEN wraps that range in {$not: ...}.
            BasicDBObject columnRange = new BasicDBObject();
            columnRange.put(OPER_GTE, parseValueExpression(between.getBetweenExpressionStart()));
            columnRange.put(OPER_LTE, parseValueExpression(between.getBetweenExpressionEnd()));
            owner.put(columnName, between.isNot() ? new BasicDBObject(OPER_NOT, columnRange) : columnRange);
        } else if (expr instanceof BinaryExpression) {
            parseBinaryExpression(owner, (BinaryExpression) expr);
        } else if (expr instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) expr).size() == 1) {
            parseExpression(owner, ((ParenthesedExpressionList<?>) expr).get(0));
        } else if (expr instanceof IsNullExpression) {
            boolean not = ((IsNullExpression) expr).isNot();
            Expression left = ((IsNullExpression) expr).getLeftExpression();
            if (!(left instanceof Column)) {
                throw new DBCException("Unsupported left operand: " + left);
            }
            // IS NULL becomes {field: {$eq: null}} and IS NOT NULL becomes {field: {$ne: null}},
            // using BsonNull.VALUE as the null.
            owner.put(unquote(((Column) left).getFullyQualifiedName()), new BasicDBObject(not ? OPER_NE : OPER_EQ, BsonNull.VALUE));
        } else {
            throw new DBCException("Unsupported expression: " + expr);
        }
    }

    /**
     * Only comparisons with a column on the left are handled, so 1 = a throws. The right side is
     * parsed before the operator is matched, so an unsupported value fails even when the operator
     * would also be rejected.
     */
    private static void parseBinaryExpression(Document owner, BinaryExpression expr) throws DBCException {
        Expression left = expr.getLeftExpression();
        if (left instanceof Column) {
            String fieldName = unquote(((Column) left).getFullyQualifiedName());
            Object fieldValue = parseValueExpression(expr.getRightExpression());
            String operator;
            if (expr instanceof EqualsTo) {
                // A null operator tells makeObjectCondition to store the value directly, giving
                // implicit equality such as {a: 1}.
                operator = null;
            } else if (expr instanceof NotEqualsTo) {
                operator = OPER_NE;
            } else if (expr instanceof GreaterThan) {
                operator = OPER_GT;
            } else if (expr instanceof GreaterThanEquals) {
                operator = OPER_GTE;
            } else if (expr instanceof MinorThan) {
                operator = OPER_LT;
            } else if (expr instanceof MinorThanEquals) {
                operator = OPER_LTE;
            } else if (expr instanceof LikeExpression) {
                LikeExpression like = (LikeExpression) expr;
                // NOT LIKE places the regex under $not instead of $regex, and the case-insensitive
                // form adds the i option. The right side must be a string literal, because the
                // cast on the next line fails for other value types.
                operator = like.isNot() ? OPER_NOT : OPER_REGEX;
                fieldValue = makeRegexFromLike((String) fieldValue, like.isCaseInsensitive() ? "i" : null);
            } else {
                throw new DBCException("Unsupported operation: " + expr.getStringExpression());
            }
            makeObjectCondition(owner, fieldName, fieldValue, operator);
        } else {
            throw new DBCException("Unsupported left operand: " + left);
        }
    }

    /**
     * owner.put replaces any existing key of the same name. Every AND or OR branch gets its own
     * document, so separate conditions never overwrite each other.
     */
    private static void makeObjectCondition(Document owner, String fieldName, Object fieldValue, String operator) {
        // For list values this call has no effect, because the list itself is not a String; the
        // items are converted one by one in the loop below.
        fieldValue = getFieldValueOrID(fieldName, fieldValue);
        Object value;
        if (operator == null) {
            value = fieldValue;
        } else if (fieldValue instanceof List) {
            BasicDBList dbList = new BasicDBList();
            for (Object item : (List<?>) fieldValue) {
                item = getFieldValueOrID(fieldName, item);
                dbList.add(item);
            }
            value = new BasicDBObject(operator, dbList);
        } else {
            value = new BasicDBObject(operator, fieldValue);
            // $ne and $not also require the field to exist, so documents lacking it are excluded;
            // for example a <> 1 becomes {a: {$ne: 1, $exists: true}}.
            if (operator.equals(OPER_NE) || operator.equals(OPER_NOT)) {
                ((DBObject)value).put(OPER_EXISTS, true);
            }
        }
        owner.put(fieldName, value);
    }

    private static Object getFieldValueOrID(String fieldName, Object fieldValue) {
        // If field name is ID then try to parse it as ObjectID
        if (fieldName.equals("_id") && fieldValue instanceof String) {
            try {
                // A string that the ObjectId constructor rejects stays a plain string, so the
                // comparison is made against the raw text instead.
                fieldValue = new ObjectId((String)fieldValue);
            } catch (Exception e) {
                // ignore
            }
        }
        return fieldValue;
    }

    /**
     * Converts a literal operand to the Java or BSON value used in the query; anything not matched
     * below ends at the final throw.
     */
    private static Object parseValueExpression(Expression expr) throws DBCException {
        if (expr instanceof StringValue) {
            return ((StringValue) expr).getValue();
        } else if (expr instanceof LongValue) {
            return ((LongValue) expr).getValue();
        } else if (expr instanceof DoubleValue) {
            return ((DoubleValue) expr).getValue();
        } else if (expr instanceof TimestampValue) {
            return ((TimestampValue) expr).getValue();
        } else if (expr instanceof TimeValue) {
            return ((TimeValue) expr).getValue();
        } else if (expr instanceof DateValue) {
            return ((DateValue) expr).getValue();
        } else if (expr instanceof BooleanValue) {
            return ((BooleanValue) expr).getValue();
        } else if (expr instanceof Column) {
            // A bare or quoted identifier is accepted only when it reads exactly true or false
            // (case-sensitive), and becomes a Boolean; any other identifier is an error.
            String literal = unquote(((Column) expr).getFullyQualifiedName());
            if (literal.equals("true") || literal.equals("false")) {
                return Boolean.valueOf(literal);
            }
            throw new DBCException("Unexpected literal: " + expr);
        } else if (expr instanceof Function) {
            String funcName = ((Function) expr).getName();
            ExpressionList<?> parameters = ((Function) expr).getParameters();
            // Function names match case-insensitively, so objectid(...) and ObjectId(...) both
            // work. The single argument is parsed recursively and then turned into text before the
            // ObjectId is built.
            if ("ObjectId".equalsIgnoreCase(funcName)) {
                if (parameters == null || parameters.size() != 1) {
                    throw new DBCException("ObjectId must have 1 parameter");
                }
                return new ObjectId(CommonUtils.toString(parseValueExpression(parameters.get(0))));
            } else if ("ISODate".equalsIgnoreCase(funcName)) {
                if (parameters == null || parameters.size() != 1) {
                    throw new DBCException("ISODate must have 1 parameter");
                }
                // The single argument is parsed recursively and handed to JSONUtils.parseDate to
                // produce the date value.
                return JSONUtils.parseDate(parseValueExpression(parameters.getExpressions().get(0)));
            }
            throw new DBCException("Unsupported function: " + funcName);
        } else if (expr instanceof SignedExpression) {
            // The sign is applied only to Long and Double operands. For example -5 yields the long
            // -5, while any other sign or operand type falls through to the final throw.
            Object value = parseValueExpression(((SignedExpression) expr).getExpression());
            char sign = ((SignedExpression) expr).getSign();
            if (value instanceof Long) {
                if (sign == '-') {
                    return -((Long) value);
                } else if (sign == '+') {
                    return value;
                }
            } else if (value instanceof Double) {
                if (sign == '-') {
                    return -((Double) value);
                } else if (sign == '+') {
                    return value;
                }
            }
        }
        throw new DBCException("Unsupported value: " + expr);
    }

    private static BsonRegularExpression makeRegexFromLike(String clause, String options) {
        return new BsonRegularExpression(SQLUtils.makeRegexFromLike(clause), options);
    }

    /**
     * Splits the identifier at dots under double-quote rules and rejoins the parts with dots,
     * giving the dotted path Mongo uses as a field name; for example "addr"."city" becomes
     * addr.city.
     */
    public static String unquote(String name) {
        String[] attrNameParts = SQLUtils.splitFullIdentifier(
            name,
            ".",
            SQLConstants.DOUBLE_QUOTE_STRINGS,
            false);

        return String.join(".", attrNameParts);
    }

    /**
     * More lenient than parseValueExpression: it handles no functions, signs or time values, and
     * it throws for none of them. Unmatched expressions return their toString text instead. The
     * true and false check here ignores case, so TRUE gives Boolean.TRUE, and a SignedExpression
     * such as -5 comes back as the string "-5".
     */
    public static Object convertValueExpressionToObject(Expression expression) throws DBCException {
        if (expression instanceof StringValue) {
            return ((StringValue) expression).getValue();
        } else if (expression instanceof LongValue) {
            return ((LongValue) expression).getValue();
        } else if (expression instanceof DoubleValue) {
            return ((DoubleValue) expression).getValue();
        } else if (expression instanceof DateValue) {
            return ((DateValue) expression).getValue();
        } else if (expression instanceof TimestampValue) {
            return ((TimestampValue) expression).getValue();
        } else if (expression instanceof BooleanValue) {
            return ((BooleanValue) expression).getValue();
        } else if (expression instanceof Column) {
            String string = expression.toString();
            if (string.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            } else if (string.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            } else {
                return string;
            }
        } else {
            return expression.toString();
        }
    }
}
