/*
 * Translates one SQL statement into calls on the MongoDB Java driver and runs them against a
 * collection of the session's data source. executeStatement strips comments and hands the text to
 * makeQueryFromString, which picks a parse method by statement type. Each parse method fills the
 * shared fields: the target collection, filter, projection or $set document, sort spec,
 * aggregation pipeline, DDL target or database name. executeStatement then reads those fields to
 * call find, countDocuments, aggregate, updateMany, insertOne, deleteMany, createCollection, drop
 * or a default-catalog switch. Parsing has to finish before the switch on queryType, since the
 * fields are set only while parsing. A SELECT with GROUP BY, a JOIN or an aggregate function
 * becomes an aggregation pipeline; any other SELECT becomes a find with filter, projection and
 * sort.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.exec.MGBaseStatement;
import com.renritor.db.mongodb.exec.MGSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Database;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.UseStatement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.bson.Document;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.sql.SQLConstants;
import org.jkiss.dbeaver.model.sql.SQLQueryType;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.utils.CommonUtils;

/**
 * MongoDB statement
 */
public class MGCustomStatement extends MGBaseStatement {

    /**
     * Starts as UNKNOWN. makeQueryFromString sets it only after the matching parse method returns,
     * so a statement that fails to parse leaves the value it had before.
     */
    private SQLQueryType queryType = SQLQueryType.UNKNOWN;
    /**
     * Filter document for find, countDocuments, updateMany and deleteMany, built from WHERE. It is
     * an empty Document when there is no WHERE, which matches every document.
     */
    private Document expression;
    /**
     * Holds one of three things by statement type: the find projection of a SELECT, the {$set:
     * ...} update of an UPDATE, or the whole new document of an INSERT.
     */
    private Document values;
    /**
     * Sort spec for a find, mapping field name to 1 or -1. It is assigned only when the SELECT has
     * ORDER BY and no aggregation.
     */
    private Document sorted;
    /**
     * Aggregation stages in run order. parseSelect creates the list only on its aggregate branch,
     * so it stays null for a plain find.
     */
    private List<BasicDBObject> pipeline;
    /**
     * Set when a COUNT(...) item is selected. Without aggregation this makes the SELECT a
     * countDocuments call; with aggregation it adds a $sum: 1 field to the $group stage.
     */
    private boolean count = false;
    /**
     * Set when a LENGTH(...) item is selected. That also forces the aggregate branch, so the
     * string length can be computed with $strLenCP.
     */
    private boolean length = false;
    /**
     * The parsed CREATE TABLE, DROP or ALTER. processDDL tests its type to pick the action.
     */
    private Statement ddlStatement;

    /**
     * Unquoted-as-parsed table name that a DDL statement targets. It is used as the collection
     * name in the default catalog.
     */
    private String collectionName;

    /**
     * Resolved once by updateDataSource and then reused. parseSelect needs it for the server
     * version check that JOIN requires.
     */
    private MGDataSource dataSource;
    /**
     * Database named by a USE statement, read later by useDb.
     */
    private String dbName;

    public MGCustomStatement(MGSession session, String query) {
        super(session, query);
    }

    /**
     * Runs the statement. beforeExecute comes first and afterExecute always runs in the finally
     * block, even when parsing or the driver call fails.
     */
    @Override
    public boolean executeStatement() throws DBCException {
        beforeExecute();
        // The data source is taken from the statement source's container, else from the session.
        // It is also refreshed while the SELECT is parsed.
        updateDataSource();

        try {
            makeQueryFromString(
                SQLUtils.stripComments(dataSource.getSQLDialect(), getQueryString()));
            // DDL and USE need no collection from the query, so they return or finish here before
            // the collection null check below.
            if (queryType == SQLQueryType.DDL) {
                return processDDL();
            }  else if (queryType == SQLQueryType.USE) {
                useDb(dbName);
            }else {
                if (collection == null) {
                    throw new DBCException("Can't evaluate Mongo collection from query");
                }
                MongoCollection<Document> dbCollection = collection.getMongoCollection(getSession());

                switch (queryType) {
                    case SELECT:
                        // A null or empty pipeline means parseSelect took its plain branch. A
                        // COUNT without GROUP BY or JOIN lands here and counts the documents
                        // matching the WHERE filter; with no WHERE the filter is empty and every
                        // document is counted.
                        if (CommonUtils.isEmpty(pipeline)) {
                            if (count) {
                                setExecutionResult(dbCollection.countDocuments(expression));
                            } else if (length) {
                                AggregateIterable<Document> cursor = dbCollection.aggregate(pipeline);
                                resultList = new ArrayList<>();
                                for (Document doc : cursor) {
                                    resultList.add(doc);
                                }
                                setExecutionResult(
                                    dbCollection.find(expression)
                                        .projection(values)
                                        .sort(sorted));
                            } else {
                                setExecutionResult(
                                    dbCollection.find(expression)
                                        .projection(values)
                                        .sort(sorted));
                            }
                        } else {
                            // Aggregation results are read in full into resultList before
                            // returning. Offset and limit were only stored in the base statement's
                            // fields and are not added as stages here.
                            AggregateIterable<Document> cursor = dbCollection.aggregate(pipeline);
                            resultList = new ArrayList<>();
                            for (Document doc : cursor) {
                               resultList.add(doc);
                            }
                        }
                        break;
                    case UPDATE:
                        // values holds a {$set: ...} document, so only the listed fields change. With
                        // no WHERE the filter is empty and every document is updated.
                        setExecutionResult(
                            dbCollection.updateMany(expression, values));
                        break;
                    case INSERT:
                        // One document per INSERT, built by parseInsert from the column and value
                        // lists.
                        setExecutionResult(
                            dbCollection.insertOne(values));
                        break;
                    case DELETE:
                        // With no WHERE, parseDelete leaves the filter as an empty Document, so
                        // every document in the collection is deleted.
                        setExecutionResult(
                            dbCollection.deleteMany(expression));
                        break;
                    default:
                        throw new DBCException("Query type '" + queryType + "' not supported");
                }
            }

            // Every Throwable, including driver runtime exceptions and casts that fail during
            // parsing, is passed through handleExecuteError and rethrown as a DBCException.
            return hasResultSet();
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            afterExecute();
        }
    }

    /**
     * The order of lookup is the data container of the statement source, then the session's data
     * source. The null guard means the first value found stays for the life of this statement, so
     * calling this again from parseSelect does nothing once it is set.
     */
    private void updateDataSource() {
        if (dataSource == null) {
            DBCExecutionSource statementSource = getStatementSource();
            if (statementSource != null) {
                DBSDataContainer dataContainer = statementSource.getDataContainer();
                if (dataContainer != null) {
                    // The container's data source is cast to MGDataSource, so a container from
                    // another driver would fail here with a ClassCastException.
                    dataSource = (MGDataSource) dataContainer.getDataSource();
                }
            }
            if (dataSource == null) {
                dataSource = getSession().getDataSource();
            }
        }
    }

    /**
     * Works on the session's default catalog, which USE changes through useDb. It returns false
     * because DDL yields no result set.
     */
    private boolean processDDL() throws DBException {
        MGDatabase defaultCatalog = getSession().getExecutionContext().getDefaultCatalog();
        MongoDatabase db = defaultCatalog.getDatabase(getSession());
        if (ddlStatement instanceof CreateTable) {
            CreateCollectionOptions colOptions = new CreateCollectionOptions();
            // Collection options are left at their defaults. The catalog cache is updated right
            // after the server call so that later lookups by name find the new collection.
            db.createCollection(collectionName, colOptions);
            defaultCatalog.addCollectionToCache(collectionName);
        } else if (ddlStatement instanceof Drop) {
            MongoCollection<Document> collection = db.getCollection(collectionName);
            collection.drop();
            // The collection is dropped on the server first and only then removed from the cache,
            // so a failed drop leaves the cache unchanged.
            defaultCatalog.removeCollectionFromCache(collectionName);
        } else if (ddlStatement instanceof Alter) {
        }
        return false;
    }

    private void makeQueryFromString(String queryString) throws DBException {
        // The instanceof chain below is the only dispatch. Any statement type it does not list,
        // such as a UNION or other non-plain SELECT, reaches the final throw.
        Statement statement = SQLSemanticProcessor.parseQuery(queryString);
        if (statement instanceof PlainSelect) {
            parseSelect((PlainSelect) statement);
            queryType = SQLQueryType.SELECT;
        } else if (statement instanceof Insert) {
            parseInsert((Insert) statement);
            queryType = SQLQueryType.INSERT;
        } else if (statement instanceof Update) {
            parseUpdate((Update) statement);
            queryType = SQLQueryType.UPDATE;
        } else if (statement instanceof Delete) {
            parseDelete((Delete) statement);
            queryType = SQLQueryType.DELETE;
        } else if (statement instanceof CreateTable) {
            parseCreateTable((CreateTable) statement);
            queryType = SQLQueryType.DDL;
        } else if (statement instanceof Drop) {
            parseDropTable((Drop) statement);
            queryType = SQLQueryType.DDL;
        } else if (statement instanceof Alter) {
            parseAlterTable((Alter) statement);
            queryType = SQLQueryType.DDL;
        } else if (statement instanceof UseStatement) {
            dbName = ((UseStatement) statement).getName();
            queryType = SQLQueryType.USE;
        } else {
            throw new DBCException("Statement " + statement.getClass() + " not supported");
        }
    }


    /**
     * Keeps only the table's last name part. Columns and options of CREATE TABLE are not used.
     */
    private void parseCreateTable(CreateTable statement) {
        ddlStatement = statement;
        collectionName = statement.getTable().getName();
    }

    private void parseDropTable(Drop statement) {
        ddlStatement = statement;
        collectionName = statement.getName().getName();
    }

    private void parseAlterTable(Alter statement) {
        ddlStatement = statement;
        collectionName = statement.getTable().getName();
    }

    /**
     * Handles SELECT in two passes over the select items. The first pass sets flags (selectAll,
     * count, length, accumulate) and checks function arguments. The second pass builds either an
     * aggregation pipeline or a find filter, projection and sort. LIMIT and OFFSET are read at the
     * end for both branches.
     */
    private void parseSelect(PlainSelect select) throws DBException {
        // A subquery or other non-table FROM is rejected. Only a plain table reference can be
        // resolved to a collection.
        if (!(select.getFromItem() instanceof Table)) {
            throw new DBCException("FROM keyword missing");
        }
        // dataSource must be set before the JOIN branch calls isServerVersionAtLeast.
        updateDataSource();
        Table sourceTable = (Table) select.getFromItem();

        collection = getCollectionFromTable(sourceTable);

        boolean aggregate = select.getGroupBy() != null || select.getJoins() != null;
        boolean selectAll = false;
        boolean accumulate = false;
        // Default output field names. An AS alias on COUNT or LENGTH replaces them. For example,
        // COUNT(*) AS n puts the count in field "n".
        String countAlias = "count";
        String lengthAlias = "length";
        String lengthArg = "*";

        // The scan stops at the first *, so a function listed after it is not seen. In SELECT *,
        // COUNT(*) neither count nor aggregate is set.
        for (SelectItem<?> item : CommonUtils.safeList(select.getSelectItems())) {
            Expression expr = item.getExpression();
            if (expr instanceof AllColumns) {
                selectAll = true;
                break;
            } else if (expr instanceof Function) {
                Function function = (Function) expr;
                if (function.getName().equalsIgnoreCase("count")) {
                    count = true;
                    if (item.getAlias() != null) {
                        countAlias = item.getAlias().getName();
                    }
                } else if (function.getName().equalsIgnoreCase("length")) {
                    length = true;
                    aggregate = true;
                    if (item.getAlias() != null) {
                        lengthAlias = item.getAlias().getName();
                    }
                    // Keeps the first argument's SQL text, which becomes a $ field path below.
                    // LENGTH(name) gives "name", so the length is computed on "$name".
                    lengthArg = function.getParameters().getExpressions().get(0).toString();
                } else {
                    // Any other function is treated as an accumulator whose lowercased name
                    // becomes the $group operator. It must have exactly one Column argument:
                    // SUM(price) passes, while SUM(1) and SUM(a, b) are rejected.
                    if (function.getParameters() == null || function.getParameters().getExpressions().size() != 1) {
                        throw new DBCException("Accumulator functions only accept one argument");
                    }
                    if (!(function.getParameters().getExpressions().get(0) instanceof Column)) {
                        throw new DBCException("First argument of an accumulator function must be column name");
                    }
                    aggregate = true;
                    accumulate = true;
                }
            }
        }

        if (aggregate) {
            // ** Aggregate
            pipeline = new ArrayList<>();

            List<Join> joins = select.getJoins();
            if (!CommonUtils.isEmpty(joins)) {
                if (!dataSource.isServerVersionAtLeast(3, 2)) {
                    throw new DBCException("Server version must be at least 3.2 to use JOINs");
                }

                if (sourceTable.getAlias() == null) {
                    throw new DBCException("Source table must have alias: " + sourceTable);
                }

                // Move source table to subnode to prevent document id to override
                String sourceAlias = sourceTable.getAlias().getName();

                // Before any lookup, each source document is wrapped under the source alias. For
                // FROM orders o, the document {_id, total} becomes {o: {_id, total}}, so fields
                // from the joined collections cannot overwrite it.
                DBObject project = new BasicDBObject();
                project.put("_id", 0);
                project.put(sourceAlias, "$$ROOT");
                pipeline.add(new BasicDBObject("$project", project));

                for (Join join : joins) {
                    Collection<Expression> onExpressions = join.getOnExpressions();
                    // Only the first ON expression is used, and it must be an equality of two
                    // columns, as the $lookup matches on equality.
                    BinaryExpression expr = CommonUtils.isEmpty(onExpressions) ? null : (BinaryExpression) onExpressions.iterator().next();
                    if (expr == null) {
                        throw new DBCException("JOINs must have ON clause");
                    }
                    if (!(expr instanceof EqualsTo)) {
                        throw new DBCException("Only an equality of two columns is supported in ON clause: " + expr);
                    }
                    FromItem rightItem = join.getRightItem();
                    if (rightItem.getAlias() == null) {
                        throw new DBCException("Target table must have alias: " + rightItem);
                    }
                    String targetAlias = rightItem.getAlias().getName();

                    // Both sides of the equality are cast to Column, so a literal on either side
                    // fails here.
                    Column onLeftColumn = (Column) expr.getLeftExpression();
                    Column onRightColumn = (Column) expr.getRightExpression();

                    // The right-hand column must be unqualified or qualified with the JOIN's own
                    // alias. ON o.userId = u._id passes for JOIN users u.
                    if (onRightColumn.getTable() != null && !onRightColumn.getTable().getName().equals(rightItem.getAlias().getName())) {
                        throw new DBCException("Right table of ON clause must be equal to the table of JOIN clause: " + rightItem);
                    }

                    if (join.isLeft() || join.isInner()) {
                        // An unqualified left column is taken from the wrapped source document.
                        // For ON o.userId = u._id the $lookup gets localField "o.userId",
                        // foreignField "_id" and as "u".
                        String localFieldPath = onLeftColumn.getTable() == null ? sourceAlias : onLeftColumn.getTable().getName();
                        String localField = onLeftColumn.getColumnName();

                        // lookup
                        DBObject lookup = new BasicDBObject();
                        lookup.put("from", MongoSQLUtils.unquote(((Table) rightItem).getFullyQualifiedName()));
                        lookup.put("localField", localFieldPath + "." + localField);
                        lookup.put("foreignField", onRightColumn.getColumnName());
                        lookup.put("as", targetAlias);
                        pipeline.add(new BasicDBObject("$lookup", lookup));

                        // $lookup always returns an array. For an INNER join, dropping documents
                        // whose array is empty removes source rows with no match.
                        if (join.isInner()) {
                            DBObject match = new BasicDBObject();
                            match.put(targetAlias, new BasicDBObject("$ne", new BasicDBList()));
                            pipeline.add(new BasicDBObject("$match", match));
                        }

                        // unwind
                        DBObject unwind = new BasicDBObject();
                        unwind.put("path", "$" + targetAlias);
                        unwind.put("preserveNullAndEmptyArrays", true);
                        pipeline.add(new BasicDBObject("$unwind", unwind));
                    } else {
                        throw new DBCException("Unsupported JOIN type: " + join.getASTNode().jjtGetFirstToken());
                    }
                }
            }

            // group and project are shared by the GROUP BY block, the COUNT block and the LENGTH
            // block below. Each block adds fields to the same two objects.
            DBObject group = new BasicDBObject();
            DBObject project = new BasicDBObject();

            // Evaluate matches
            Expression where = select.getWhere();
            if (where != null) {
                // Added after the lookup and unwind stages, so the WHERE filter sees the joined
                // documents rather than only the source collection.
                pipeline.add(new BasicDBObject(
                    "$match",
                    MongoSQLUtils.convertExpressionToObject(where)));
            }

            GroupByElement groupBy = select.getGroupBy();
            // COUNT or an accumulator without GROUP BY groups all rows into one.
            if (groupBy != null || count || accumulate) {
                DBObject groupId = new BasicDBObject();
                project.put("_id", 0);

                for (SelectItem<?> item : CommonUtils.safeList(select.getSelectItems())) {
                    Expression expr = item.getExpression();
                    if (expr instanceof Column) {
                        Column column = (Column) expr;
                        String columnAlias = MongoSQLUtils.unquote(
                            item.getAlias() == null ? column.getFullyQualifiedName() : item.getAlias().getName());
                        // Each plain column becomes a key of the group _id and is projected back
                        // out of it. SELECT city ... GROUP BY city gives _id {city: "$city"} and a
                        // projection city: "$_id.city".
                        groupId.put(
                            columnAlias,
                            "$" + MongoSQLUtils.unquote(column.getFullyQualifiedName()));
                        project.put(columnAlias, "$_id." + columnAlias);

                        boolean contains = false;
                        // Without GROUP BY the list is empty, so any plain column next to COUNT or
                        // an accumulator fails the check below.
                        ExpressionList<?> groupByExpressionList = groupBy == null ? new ExpressionList<>() : groupBy.getGroupByExpressionList();
                        for (Iterator iterator = groupByExpressionList.iterator(); iterator.hasNext();) {
                            Expression groupItem = (Expression) iterator.next();
                            if (groupItem instanceof Column) {
                                Column groupColumn = (Column) groupItem;
                                // GROUP BY may name the column or its alias.
                                String groupName = MongoSQLUtils.unquote(groupColumn.getFullyQualifiedName());
                                if (groupName.equals(columnAlias) || groupName.equals(MongoSQLUtils.unquote(column.getFullyQualifiedName()))) {
                                    contains = true;
                                    break;
                                }
                            }
                        }
                        if (!contains) {
                            throw new DBCException("Column '" + columnAlias + "' must either be part of GROUP BY or be an accumulator");
                        }
                    } else if (expr instanceof Function) {
                        Function function = (Function) expr;
                        if (function.getName().equalsIgnoreCase("count")) {
                            continue;
                        }
                        // The operator name is lowercased but the default alias is not.
                        // SUM(amount) gives the field "SUM" computed as {$sum: "$amount"}, and
                        // SUM(amount) AS total gives the field "total".
                        String functionName = MongoSQLUtils.unquote(function.getName());
                        String functionAlias = item.getAlias() == null ? functionName : MongoSQLUtils.unquote(item.getAlias().getName());
                        Column column = ((Column) function.getParameters().getExpressions().get(0));
                        group.put(
                            functionAlias, new BasicDBObject(
                            "$" + functionName.toLowerCase(),
                            "$" + MongoSQLUtils.unquote(column.getFullyQualifiedName())));
                        project.put(functionAlias, "$" + functionAlias);
                    }
                }
                // A null _id puts every input document into one group, which gives SQL's single
                // result row for an aggregate without GROUP BY.
                group.put("_id", groupBy == null ? null : groupId);
                pipeline.add(new BasicDBObject("$group", group));
                pipeline.add(new BasicDBObject("$project", project));
            }

            // This runs after the $group and $project stages are already in the pipeline. It still
            // takes effect because those stages hold these same objects and are changed in place.
            if (count) {
                // For SELECT city, COUNT(*) AS n ... GROUP BY city this adds n: {$sum: 1} to the
                // group and n: "$n" to the projection.
                group.put(countAlias, new BasicDBObject("$sum", 1));
                project.put(countAlias, "$" + countAlias);
            }

            if (length) {
                // Each selected column and function name is projected with 1. With * none are
                // listed, so the projection names only the computed length field and any fields
                // the group step already put there.
                if (!selectAll) {
                    for (SelectItem<?> item : CommonUtils.safeList(select.getSelectItems())) {
                        Expression expr = item.getExpression();
                        if (expr instanceof Column) {
                            Column column = (Column) expr;

                            project.put(MongoSQLUtils.unquote(column.getFullyQualifiedName()), 1);
                        } else if (expr instanceof Function) {
                            Function function = (Function) expr;
                            project.put(MongoSQLUtils.unquote(function.getName()), 1);
                        }
                    }
                }
                // $strLenCP counts code points, not bytes. For a name value of "Zoë" the length
                // field is 3.
                project.put(lengthAlias, new BasicDBObject("$strLenCP", "$" + lengthArg));
                pipeline.add(new BasicDBObject("$project", project));
            }

            // Added after $group and $project, so HAVING refers to output aliases. HAVING total >
            // 100 matches on the projected "total" field.
            Expression having = select.getHaving();
            if (having != null) {
                pipeline.add(new BasicDBObject("$match", MongoSQLUtils.convertExpressionToObject(having)));
            }

            // Evaluate sorted if in the query
            List<OrderByElement> orderBy = select.getOrderByElements();
            // Only plain columns can be sort keys, and they go in as the last stage. ORDER BY name
            // DESC, id gives {name: -1, id: 1}.
            if (!CommonUtils.isEmpty(orderBy)) {
                DBObject sorted = new BasicDBObject();
                for (OrderByElement item : orderBy) {
                    Expression expr = item.getExpression();
                    if (expr instanceof Column) {
                        Column column = (Column) expr;
                        sorted.put(MongoSQLUtils.unquote(column.getFullyQualifiedName()), item.isAsc() ? 1 : -1);
                    } else {
                        throw new DBCException("Unsupported ORDER BY item: " + item);
                    }
                }
                pipeline.add(new BasicDBObject("$sort", sorted));
            }
        } else {
            // ** No aggregate
            expression = new Document();
            values = new Document();

            // Evaluate where if in the query
            Expression where = select.getWhere();
            if (where != null) {
                // The converted WHERE is merged into a fresh Document, so a query without WHERE
                // keeps an empty filter that matches every document.
                expression.putAll(MongoSQLUtils.convertExpressionToObject(where));
            }

            // Each plain column is included with 1, and functions are skipped. An empty
            // projection, as with SELECT *, returns whole documents.
            if (!selectAll) {
                // Evaluate fields in selection
                for (SelectItem<?> item : CommonUtils.safeList(select.getSelectItems())) {
                    Expression expr = item.getExpression();
                    if (expr instanceof Column) {
                        Column column = (Column) expr;

                        values.put(MongoSQLUtils.unquote(column.getFullyQualifiedName()), 1);
                    }
                }
            }
            // Evaluate sorted if in the query
            List<OrderByElement> orderBy = select.getOrderByElements();
            if (!CommonUtils.isEmpty(orderBy)) {
                this.sorted = new Document();
                for (OrderByElement item : orderBy) {
                    Expression expr = item.getExpression();
                    if (expr instanceof Column) {
                        Column column = (Column) expr;
                        this.sorted.put(MongoSQLUtils.unquote(column.getFullyQualifiedName()), item.isAsc() ? 1 : -1);
                    } else {
                        throw new DBCException("Unsupported ORDER BY item: " + item);
                    }
                }
            }
        }

        // Evaluate limit if in the query
        Limit sLimit = select.getLimit();
        if (sLimit != null) {
            try {
                // Both parts are parsed from their SQL text. LIMIT 10 OFFSET 20 stores limit 10
                // and offset 20. A non-numeric part, such as a ? parameter, fails as "Bad LIMIT
                // clause".
                if (sLimit.getOffset() != null) {
                    this.offset = Long.parseLong(sLimit.getOffset().toString());
                }
                if (sLimit.getRowCount() != null) {
                    this.limit = Long.parseLong(sLimit.getRowCount().toString());
                }
            } catch (NumberFormatException e) {
                throw new DBCException("Bad LIMIT clause", e);
            }
        }
    }

    /**
     * Builds a single document from the column list and the values. A column list is required, and
     * its length must equal the number of values.
     */
    private void parseInsert(Insert insert) throws DBException {
        if (insert.getTable() == null) {
            throw new DBCException("Can insert only into one table");
        }
        if (!CommonUtils.isEmpty(insert.getWithItemsList())) {
            throw new DBCException("WITH is not supported");
        }
        // With VALUES, the parser keeps the row values under the insert's select, so a null select
        // means there are no values to insert.
        if (insert.getSelect() == null) {
            throw new DBCException("VALUES not specified");
        }

        collection = getCollectionFromTable(insert.getTable());
        ExpressionList columns = insert.getColumns();
        ExpressionList<?> valueExprs = insert.getValues().getExpressions();
        if (CommonUtils.isEmpty(columns) || CommonUtils.isEmpty(valueExprs)) {
            throw new DBCException("Empty columns/values");
        }
        if (columns.size() != valueExprs.size()) {
            throw new DBCException("Column set doesn't match value set");
        }

        values = new Document();
        for (int i = 0; i < columns.size(); i++) {
            // Each column entry is cast to Column. Values are converted by MongoSQLUtils and
            // stored under the unquoted column name. For example, INSERT INTO users(name, age)
            // VALUES ('a', 3) gives {name: 'a', age: 3}.
            Column item = (Column) columns.get(i);
            Object value = MongoSQLUtils.convertValueExpressionToObject(valueExprs.get(i));
            values.put(MongoSQLUtils.unquote(item.getFullyQualifiedName()), value);
        }
    }

    /**
     * Builds the update document and filter for updateMany. UPDATE t SET a = 1, b = 'x' WHERE id =
     * 5 gives the update {$set: {a: 1, b: 'x'}} and a filter converted from id = 5.
     */
    private void parseUpdate(Update update) throws DBException {
        if (update.getTable() == null) {
            throw new DBCException("Can update only one table");
        }
        if (!CommonUtils.isEmpty(update.getJoins())) {
            throw new DBCException("JOINs are not supported");
        }
        if (update.getSelect() != null) {
            throw new DBCException("SELECT in UPDATE not supported");
        }

        collection = getCollectionFromTable(update.getTable());
        // Every SET pair, not only the first one
        List<Column> columns = new ArrayList<>();
        List<Expression> valueExpressions = new ArrayList<>();
        for (UpdateSet updateSet : update.getUpdateSets()) {
            columns.addAll(updateSet.getColumns());
            valueExpressions.addAll(updateSet.getValues());
        }
        if (CommonUtils.isEmpty(columns) || CommonUtils.isEmpty(valueExpressions)) {
            throw new DBCException("Empty columns/values");
        }
        // Columns and values are paired by position across all SET groups, so the two flattened
        // lists must have the same length.
        if (columns.size() != valueExpressions.size()) {
            throw new DBCException("Column set doesn't match value set");
        }

        values = new Document();
        BasicDBObject setValues = new BasicDBObject();
        for (int i = 0; i < columns.size(); i++) {
            Column item = columns.get(i);
            Object value = MongoSQLUtils.convertValueExpressionToObject(valueExpressions.get(i));
            setValues.put(MongoSQLUtils.unquote(item.getFullyQualifiedName()), value);
        }
        values.put("$set", setValues);

        // The filter starts out empty, so an UPDATE without WHERE changes every document.
        expression = new Document();
        Expression where = update.getWhere();
        if (where != null) {
            expression = MongoSQLUtils.convertExpressionToObject(where);
        }
    }

    /**
     * DELETE needs only the collection and a filter. values is reset here but is not read by the
     * DELETE branch of executeStatement.
     */
    private void parseDelete(Delete delete) throws DBException {
        if (delete.getTable() == null) {
            throw new DBCException("Can delete only from single table");
        }
        if (!CommonUtils.isEmpty(delete.getJoins())) {
            throw new DBCException("JOINs are not supported");
        }

        collection = getCollectionFromTable(delete.getTable());
        expression = new Document();
        values = new Document();

        // Evaluate where if in the query
        Expression where = delete.getWhere();
        if (where != null) {
            expression = MongoSQLUtils.convertExpressionToObject(where);
        }
    }

    /**
     * Maps a SQL table reference to a collection. A bare name uses the session's selected
     * database. In db.coll the first part is the database. In a three-part a.b.c, a is the
     * database and the collection name is "b.c". Both parts are unquoted for double-quoted
     * identifiers before the lookup.
     */
    private MGCollection getCollectionFromTable(Table sourceTable) throws DBException {
        // Parse table reference
        Database database = sourceTable.getDatabase();
        String schemaName = sourceTable.getSchemaName();
        if (schemaName == null) {
            schemaName = getSession().getExecutionContext().getSelectedDatabase();
        }
        schemaName = DBUtils.getUnQuotedIdentifier(schemaName, SQLConstants.DOUBLE_QUOTE_STRINGS);
        String colName = sourceTable.getName();
        if (colName == null) {
            throw new DBCException("Collection not specified in SELECT statement");
        }
        colName = DBUtils.getUnQuotedIdentifier(colName, SQLConstants.DOUBLE_QUOTE_STRINGS);

        if (database != null && !CommonUtils.isEmpty(database.getDatabaseName())) {
            // With a three-part name the first part is the database
            // and the rest forms the collection name
            colName = schemaName + "." + colName;
            schemaName = database.getDatabaseName();
        }

        // The lookup uses the session's data source, not the dataSource field. An unknown database
        // or collection fails with a DBCException naming it.
        MGDatabase mgSchema = getSession().getDataSource().getDatabase(schemaName);
        if (mgSchema == null) {
            throw new DBCException("Database '" + schemaName + "' not found");
        }

        MGCollection col = mgSchema.getCollection(getSession().getProgressMonitor(), colName);
        if (col == null) {
            throw new DBCException("Collection '" + colName + "' not found in database '" + mgSchema.getName() + "'");
        }
        return col;
    }

    /**
     * Sets the session's default catalog to the database named by USE, which processDDL then uses
     * for later CREATE and DROP. The lookup reads the dbName field, which holds the same value the
     * caller passes in.
     */
    private void useDb(String name) throws DBCException {
        MGSession session = super.getSession();
        MGDatabase database = session.getDataSource().getDatabase(dbName);
        if (database != null) {
            session.getExecutionContext().setDefaultCatalog(session.getProgressMonitor(), database, null);
        } else {
            throw new DBCException("Database '" + dbName + "' does not exist");
        }
    }
}
