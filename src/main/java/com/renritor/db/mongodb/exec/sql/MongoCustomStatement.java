/*
 * Turns one SQL string into MongoDB calls on the legacy DBCollection API. executeStatement first
 * runs makeQueryFromString, whose parse methods fill fields with a filter, a projection or update
 * document, a sort, an aggregation pipeline, a count flag and the target collection; it then
 * switches on the query type those methods set. A plain SELECT becomes a find or count call, while
 * a SELECT with GROUP BY, JOINs or accumulator functions becomes an aggregation pipeline whose
 * results are read fully into a list. UPDATE and DELETE become multi-document update and remove
 * calls, and CREATE, DROP and ALTER TABLE go through processDDL on the default catalog's database.
 */
package com.renritor.db.mongodb.exec.sql;

import com.renritor.db.mongodb.exec.MongoBaseStatement;
import com.renritor.db.mongodb.exec.MongoSession;
import com.renritor.db.mongodb.model.MGCollection;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.db.mongodb.model.MGDatabase;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Database;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.sql.SQLConstants;
import org.jkiss.dbeaver.model.sql.SQLQueryType;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.utils.CommonUtils;

/**
 * Translates simple SQL statements (SELECT, UPDATE, DELETE, CREATE/DROP/ALTER TABLE)
 * into MongoDB operations.
 */
public class MongoCustomStatement extends MongoBaseStatement {

    /**
     * Starts as UNKNOWN and is set only by makeQueryFromString; a statement that parses to no
     * supported kind throws before this changes.
     */
    private SQLQueryType queryType = SQLQueryType.UNKNOWN;
    /**
     * Mongo filter document shared by count, find, remove and update; an empty object matches
     * every document.
     */
    private DBObject expression;
    /**
     * Holds the find projection for SELECT, the {$set: ...} update document for UPDATE, and an
     * empty object for DELETE.
     */
    private DBObject values;
    /**
     * Sort spec for the find path only; the aggregation path builds its own $sort stage and leaves
     * this null.
     */
    private DBObject sorted;
    /**
     * Non-null only when parseSelect chose aggregation; executeStatement uses its emptiness to
     * pick aggregate over find or count.
     */
    private List<DBObject> pipeline;
    /**
     * Set when the select list holds count(); without aggregation it makes execution call count
     * instead of find.
     */
    private boolean count = false;

    /**
     * DDL statements keep only the parsed node and the bare table name, since processDDL needs
     * nothing else.
     */
    private Statement ddlStatement;
    private String collectionName;

    /**
     * Resolved lazily from the statement source in parseSelect and used only for the JOIN server
     * version check; when it stays null that check is skipped.
     */
    private MGDataSource dataSource;

    public MongoCustomStatement(MongoSession session, String query) {
        super(session, query);
    }

    @Override
    public boolean executeStatement() throws DBCException {
        // afterExecute runs in the finally block, so it pairs with this call even when parsing or
        // the Mongo call throws.
        beforeExecute();
        try {
            makeQueryFromString(getQueryString());
            // DDL returns here, before the collection check, because the DDL parse methods set
            // collectionName but never the inherited collection field.
            if (queryType == SQLQueryType.DDL) {
                return processDDL();
            }

            if (collection == null) {
                throw new DBCException("Can't evaluate Mongo collection from query");
            }
            DBCollection dbCollection = collection.getCollection(getSession());
            switch (queryType) {
                case SELECT:
                    // An empty or null pipeline means a non-aggregate SELECT, which is answered
                    // either by count(filter) or by find(filter, projection).
                    if (CommonUtils.isEmpty(pipeline)) {
                        if (count) {
                            setExecutionResult(Long.valueOf(dbCollection.count(expression)));
                        } else {
                            // With SELECT * the projection is an empty object, so every field of
                            // each matched document is returned.
                            DBCursor cursor = dbCollection.find(expression, values);
                            if (sorted != null) {
                                cursor = cursor.sort(sorted);
                            }
                            setExecutionResult(cursor);
                        }
                    } else {
                        AggregationOptions options = AggregationOptions.builder().build();
                        // The aggregation cursor is drained completely here, so the whole result
                        // set is held in memory in resultList.
                        Cursor cursor = dbCollection.aggregate(pipeline, options);
                        resultList = new ArrayList<>();
                        while (cursor.hasNext()) {
                            resultList.add(cursor.next());
                        }
                    }
                    break;
                case INSERT:
                    setExecutionResult(dbCollection.insert(values));
                    break;
                case DELETE:
                    setExecutionResult(dbCollection.remove(expression));
                    break;
                case UPDATE:
                    // In the legacy update(query, update, upsert, multi) signature this means no
                    // upsert and every matching document is changed, not just the first.
                    setExecutionResult(dbCollection.update(expression, values, false, true));
                    break;
                default:
                    throw new DBCException("Query type '" + queryType + "' not supported");
            }
            return hasResultSet();
        } catch (Throwable e) {
            // Every Throwable, including the DBCExceptions thrown above for unsupported input,
            // passes through handleExecuteError before leaving this method.
            throw handleExecuteError(e);
        } finally {
            afterExecute();
        }
    }

    /**
     * Always returns false. The target database is the default catalog's, and only the bare
     * collection name from the statement is used.
     */
    private boolean processDDL() throws DBException {
        MongoDatabase db = getSession().getExecutionContext().getDefaultCatalog()
            .getDatabase(getSession());
        if (ddlStatement instanceof CreateTable) {
            // An options object with no settings is passed, so column definitions in CREATE TABLE
            // have no effect on the new collection.
            CreateCollectionOptions colOptions = new CreateCollectionOptions();
            db.createCollection(collectionName, colOptions);
        } else if (ddlStatement instanceof Drop) {
            MongoCollection collection = db.getCollection(collectionName);
            collection.drop();
        } else if (ddlStatement instanceof Alter) {
            // ALTER is accepted but has no effect on collections
        }
        return false;
    }

    private void makeQueryFromString(String queryString) throws DBException {
        // Only a PlainSelect body is accepted for SELECT; set operations such as UNION fall
        // through to the final unsupported error.
        Statement statement = SQLSemanticProcessor.parseQuery(queryString);
        if (statement instanceof Select && ((Select)statement).getSelectBody() instanceof PlainSelect) {
            PlainSelect select = (PlainSelect) ((Select) statement).getSelectBody();
            parseSelect(select);
            queryType = SQLQueryType.SELECT;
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
        } else {
            throw new DBCException("Statement " + statement.getClass() + " not supported");
        }

    }

    private void parseCreateTable(CreateTable statement) {
        this.ddlStatement = statement;
        collectionName = statement.getTable().getName();
    }

    private void parseDropTable(Drop statement) {
        this.ddlStatement = statement;
        // Drop exposes its target as a Table via getName, so the collection name is read one level
        // deeper than for CREATE or ALTER.
        collectionName = statement.getName().getName();
    }

    private void parseAlterTable(Alter statement) {
        this.ddlStatement = statement;
        collectionName = statement.getTable().getName();
    }

    private void parseSelect(PlainSelect select) throws DBException {
        // A FROM that is a subquery or is missing fails here, before any other part of the select
        // is examined.
        if (!(select.getFromItem() instanceof Table)) {
            throw new DBCException("FROM keyword missing");
        }
        if (this.dataSource == null) {
            DBCExecutionSource statementSource = getStatementSource();
            if (statementSource != null) {
                DBSDataContainer dataContainer = statementSource.getDataContainer();
                if (dataContainer != null) {
                    this.dataSource = (MGDataSource) dataContainer.getDataSource();
                }
            }
        }

        Table sourceTable = (Table) select.getFromItem();
        this.collection = getCollectionFromTable(sourceTable);

        // GROUP BY or any JOIN forces the pipeline path; the select list loop below can force it
        // too through accumulator functions.
        boolean aggregate = select.getGroupBy() != null || select.getJoins() != null;
        boolean selectAll = false;
        boolean accumulate = false;
        // Default output field name for count, replaced by the select item's alias when present,
        // e.g. count(*) AS n gives n.
        String countAlias = "count";
        // The loop stops at the first * item, so items after it, including a count, are never
        // examined and cannot set count or accumulate.
        for (SelectItem item : CommonUtils.safeList(select.getSelectItems())) {
            if (item instanceof AllColumns || item instanceof AllTableColumns) {
                selectAll = true;
                break;
            }
            if (item instanceof SelectExpressionItem) {
                Expression expr = ((SelectExpressionItem) item).getExpression();
                if (expr instanceof Function) {
                    Function function = (Function) expr;
                    if (function.getName().equalsIgnoreCase("count")) {
                        // count must carry no parameter list, so count(x) is rejected.
                        if (function.getParameters() != null) {
                            throw new DBCException("count(*) doesn't accept arguments");
                        }
                        count = true;
                        if (((SelectExpressionItem) item).getAlias() != null) {
                            countAlias = ((SelectExpressionItem) item).getAlias().getName();
                        }
                    } else if (function.getParameters() != null && function.getParameters().getExpressions().size() == 1) {
                        if (!(function.getParameters().getExpressions().get(0) instanceof Column)) {
                            throw new DBCException("First argument of an accumulator function must be column name");
                        }
                        aggregate = true;
                        accumulate = true;
                    } else {
                        // Reached by non-count functions with zero or several arguments, e.g.
                        // now() or concat(a, b).
                        throw new DBCException("Accumulator functions only accept one argument");
                    }
                }
            }
        }
        if (aggregate) {
            pipeline = new ArrayList<>();

            List<Join> joins = select.getJoins();
            if (!CommonUtils.isEmpty(joins)) {
                // $lookup, which JOINs are built on, needs server 3.2 or later.
                if (this.dataSource != null && !this.dataSource.isServerVersionAtLeast(3, 2)) {
                    throw new DBCException("Server version must be at least 3.2 to use JOINs");
                }
                if (sourceTable.getAlias() == null) {
                    throw new DBCException("Source table must have alias: " + sourceTable);
                }
                String sourceAlias = sourceTable.getAlias().getName();

                // Make source table projection to add alias
                DBObject project = new BasicDBObject();
                project.put("_id", 0);
                project.put(sourceAlias, "$$ROOT");
                pipeline.add(new BasicDBObject("$project", project));

                for (Join join : joins) {
                    Collection<Expression> onExpressions = join.getOnExpressions();
                    // Only the first ON expression is used, and it must be an equality whose two
                    // sides are plain columns, as $lookup matches on equality; the casts below
                    // fail otherwise.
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

                    Column onLeftColumn = (Column)expr.getLeftExpression();
                    Column onRightColumn = (Column)expr.getRightExpression();
                    // The right column may be unqualified, but if it is qualified its table part
                    // must equal the JOIN's alias.
                    if (onRightColumn.getTable() != null && !onRightColumn.getTable().getName().equals(rightItem.getAlias().getName())) {
                        throw new DBCException("Right table of ON clause must be equal to the table of JOIN clause: " + rightItem);
                    }
                    // Have to use $lookup
                    if (!join.isLeft() && !join.isInner()) {
                        throw new DBCException("Unsupported JOIN type: " + join.getASTNode().jjtGetFirstToken());
                    }
                    // An unqualified left column is taken from the source alias. For ON o.userId =
                    // u._id joining users u, the stage is {$lookup: {from: "users", localField:
                    // "o.userId", foreignField: "_id", as: "u"}}.
                    String localFieldPath =
                        onLeftColumn.getTable() == null ? sourceAlias : onLeftColumn.getTable().getName();
                    String localField = onLeftColumn.getColumnName();
                    DBObject lookup = new BasicDBObject();
                    lookup.put("from", MongoSQLUtils.unquote(((Table) rightItem).getFullyQualifiedName()));
                    lookup.put("localField", localFieldPath + '.' + localField);
                    lookup.put("foreignField", onRightColumn.getColumnName());
                    lookup.put("as", targetAlias);
                    pipeline.add(new BasicDBObject("$lookup", lookup));

                    // INNER join drops documents without matches
                    if (join.isInner()) {
                        DBObject match = new BasicDBObject();
                        // $lookup always writes an array, empty when nothing matched, so requiring
                        // a non-empty array keeps only matching documents, as an INNER JOIN does.
                        match.put(targetAlias, new BasicDBObject("$ne", new BasicDBList()));
                        pipeline.add(new BasicDBObject("$match", match));
                    }

                    DBObject unwind = new BasicDBObject();
                    unwind.put("path", '$' + targetAlias);
                    // Unwinding turns the joined array into one document per match; keeping empty
                    // arrays leaves unmatched rows in place for LEFT JOIN, and a later JOIN can
                    // then use u.field as its local path.
                    unwind.put("preserveNullAndEmptyArrays", true);
                    pipeline.add(new BasicDBObject("$unwind", unwind));
                }
            }

            DBObject group = new BasicDBObject();
            DBObject project = new BasicDBObject();
            Expression where = select.getWhere();
            if (where != null) {
                // WHERE is placed after the join stages, so its conditions can use alias-prefixed
                // paths such as u.name.
                pipeline.add(new BasicDBObject("$match", MongoSQLUtils.convertExpressionToObject(where)));
            }

            GroupByElement groupBy = select.getGroupBy();
            // count or an accumulator without GROUP BY groups all rows into one.
            if (groupBy != null || count || accumulate) {
                DBObject groupId = new BasicDBObject();
                project.put("_id", 0);
                for (SelectItem item : CommonUtils.safeList(select.getSelectItems())) {
                    if (item instanceof SelectExpressionItem) {
                        SelectExpressionItem exprItem = (SelectExpressionItem) item;
                        Expression expr = exprItem.getExpression();
                        if (expr instanceof Column) {
                            Column column = (Column) expr;
                            String columnAlias = MongoSQLUtils.unquote(exprItem.getAlias() == null ?
                                column.getFullyQualifiedName() : exprItem.getAlias().getName());
                            // Each grouped column is keyed by its alias, or by its qualified name
                            // when it has none, and the projection lifts it back out of _id. For
                            // SELECT city, sum(amount) AS total ... GROUP BY city: _id is {city:
                            // "$city"} and the projection gets city: "$_id.city".
                            groupId.put(columnAlias, "$" + MongoSQLUtils.unquote(column.getFullyQualifiedName()));
                            project.put(columnAlias, "$_id." + columnAlias);

                            boolean contains = false;
                            // With no GROUP BY this list is empty, so any plain column beside
                            // count or an accumulator throws below.
                            for (Expression groupItem : groupBy == null ? new ArrayList<Expression>() : groupBy.getGroupByExpressions()) {
                                if (!(groupItem instanceof Column)) {
                                    continue;
                                }
                                Column groupColumn = (Column) groupItem;
                                // GROUP BY may name the column or its alias.
                                String groupName = MongoSQLUtils.unquote(groupColumn.getFullyQualifiedName());
                                if (groupName.equals(columnAlias) || groupName.equals(MongoSQLUtils.unquote(column.getFullyQualifiedName()))) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains) {
                                throw new DBCException("Column '" + columnAlias + "' must either be part of GROUP BY or be an accumulator");
                            }

                        } else if (expr instanceof Function) {
                            Function function = (Function) expr;
                            if (function.getName().equalsIgnoreCase("count")) {
                                // count is skipped here and added to both stages after the loop.
                                continue;
                            }
                            String functionName = MongoSQLUtils.unquote(function.getName());
                            String functionAlias = exprItem.getAlias() == null ?
                                functionName : MongoSQLUtils.unquote(exprItem.getAlias().getName());
                            // The first select list loop already rejected functions that do not
                            // have exactly one column argument, so this cast and index hold.
                            Column column = (Column) function.getParameters().getExpressions().get(0);
                            // The function name is lowercased into the Mongo operator, so
                            // SUM(amount) AS total gives {total: {$sum: "$amount"}} and the
                            // projection then copies total as-is.
                            group.put(functionAlias, new BasicDBObject(
                                "$" + functionName.toLowerCase(),
                                "$" + MongoSQLUtils.unquote(column.getFullyQualifiedName())));
                            project.put(functionAlias, "$" + functionAlias);
                        }
                    }
                }
                group.put("_id", groupBy == null ? null : groupId);
                pipeline.add(new BasicDBObject("$group", group));
                pipeline.add(new BasicDBObject("$project", project));
            }
            // These objects were already appended to the pipeline above, so mutating them still
            // reaches those stages.
            if (count) {
                // Every document adds 1 to its group, so with alias n the group gets {n: {$sum:
                // 1}} and the projection gets n: "$n".
                group.put(countAlias, new BasicDBObject("$sum", 1));
                project.put(countAlias, "$" + countAlias);
            }

            Expression having = select.getHaving();
            if (having != null) {
                // HAVING runs after the $project stage, so its conditions refer to the projected
                // output names, e.g. total rather than sum(amount).
                pipeline.add(new BasicDBObject("$match", MongoSQLUtils.convertExpressionToObject(having)));
            }

            List<OrderByElement> orderBy = select.getOrderByElements();
            if (!CommonUtils.isEmpty(orderBy)) {
                // This local shadows the field, which stays null on this path; ORDER BY also runs
                // after projection, so it sorts by output names.
                DBObject sorted = new BasicDBObject();
                for (OrderByElement item : orderBy) {
                    Expression expr = item.getExpression();
                    if (!(expr instanceof Column)) {
                        throw new DBCException("Unsupported ORDER BY item: " + item);
                    }
                    Column column = (Column)expr;
                    sorted.put(MongoSQLUtils.unquote(column.getFullyQualifiedName()), item.isAsc() ? 1 : -1);
                }
                pipeline.add(new BasicDBObject("$sort", sorted));
            }
        } else {
            // Non-aggregate path: the filter, projection and sort are stored for find or count
            // instead of building stages.
            this.expression = new BasicDBObject();
            this.values = new BasicDBObject();

            Expression where = select.getWhere();
            if (where != null) {
                expression.putAll(MongoSQLUtils.convertExpressionToObject(where));
            }

            if (!selectAll) {
                for (SelectItem item : CommonUtils.safeList(select.getSelectItems())) {
                    if (item instanceof SelectExpressionItem) {
                        Expression expr = ((SelectExpressionItem) item).getExpression();
                        if (expr instanceof Column) {
                            Column column = (Column) expr;
                            // Only plain columns enter the projection, each included with 1; a
                            // count item adds nothing here.
                            this.values.put(MongoSQLUtils.unquote(column.getFullyQualifiedName()), 1);
                        }
                    }
                }
            }
            List<OrderByElement> orderBy = select.getOrderByElements();
            if (!CommonUtils.isEmpty(orderBy)) {
                this.sorted = new BasicDBObject();
                for (OrderByElement item : orderBy) {
                    Expression expr = item.getExpression();
                    if (expr instanceof Column) {
                        Column column = (Column) expr;
                        // Ascending becomes 1 and descending -1, e.g. ORDER BY a DESC, b gives {a:
                        // -1, b: 1}, with key order kept as written.
                        this.sorted.put(MongoSQLUtils.unquote(column.getFullyQualifiedName()), item.isAsc() ? 1 : -1);
                    } else {
                        throw new DBCException("Unsupported ORDER BY item: " + item);
                    }
                }
            }
        }
        // LIMIT and OFFSET fill the inherited offset and limit fields on both paths by reading
        // each clause's text as a long, so a placeholder such as LIMIT ? throws Bad LIMIT clause.
        // For LIMIT 10 OFFSET 20, limit is 10 and offset is 20.
        Limit sLimit = select.getLimit();
        if (sLimit != null) {
            try {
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

        this.collection = getCollectionFromTable(update.getTable());
        // Columns and values are matched by position, so both lists must be non-empty and the same
        // length.
        List<Column> columns = update.getColumns();
        List<Expression> valueExpressions = update.getExpressions();
        if (CommonUtils.isEmpty(columns) || CommonUtils.isEmpty(valueExpressions)) {
            throw new DBCException("Empty columns/values");
        }
        if (columns.size() != valueExpressions.size()) {
            throw new DBCException("Column set doesn't match value set");
        }
        this.values = new BasicDBObject();
        DBObject setValues = new BasicDBObject();
        // For UPDATE t SET a = 1, b = 'x' the loop builds {a: 1, b: "x"}, with each value
        // converted by MongoSQLUtils, and it is then wrapped as {$set: {...}} so other fields are
        // kept.
        for (int i = 0; i < columns.size(); i++) {
            Column item = columns.get(i);
            Object value = MongoSQLUtils.convertValueExpressionToObject(valueExpressions.get(i));
            setValues.put(MongoSQLUtils.unquote(item.getFullyQualifiedName()), value);
        }
        values.put("$set", setValues);

        // Without WHERE, the empty filter updates every document.
        this.expression = new BasicDBObject();
        Expression where = update.getWhere();
        if (where != null) {
            this.expression = MongoSQLUtils.convertExpressionToObject(where);
        }
    }

    private void parseDelete(Delete delete) throws DBException {
        if (delete.getTable() == null) {
            throw new DBCException("Can delete only from single table");
        }
        if (!CommonUtils.isEmpty(delete.getJoins())) {
            throw new DBCException("JOINs are not supported");
        }

        this.collection = getCollectionFromTable(delete.getTable());

        // The empty filter is kept when there is no WHERE, so remove then deletes every document
        // in the collection; values is not read for DELETE.
        this.expression = new BasicDBObject();
        this.values = new BasicDBObject();

        Expression where = delete.getWhere();
        if (where != null) {
            this.expression = MongoSQLUtils.convertExpressionToObject(where);
        }
    }

    /**
     * Resolves the database and collection named by a table reference for SELECT, UPDATE and
     * DELETE. A name with no schema part uses the execution context's selected database.
     */
    private MGCollection getCollectionFromTable(Table sourceTable) throws DBException {
        Database dbObject = sourceTable.getDatabase();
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
        // With a three-part name a.b.c, JSqlParser puts a in the database part, so the lookup is
        // for collection "b.c" in database "a"; with b.c the lookup is for collection c in
        // database b.
        if (dbObject != null && !CommonUtils.isEmpty(dbObject.getDatabaseName())) {
            // Looks like table is prefixed with database name
            colName = schemaName + "." + colName;
            schemaName = dbObject.getDatabaseName();
        }
        MGDatabase database = getSession().getDataSource().getDatabase(schemaName);
        if (database == null) {
            throw new DBCException("Database '" + schemaName + "' not found");
        }
        // A null child, meaning no collection by that name, is turned into a DBCException below
        // instead of leaving collection null.
        MGCollection col = database.getChild(getSession().getProgressMonitor(), colName);

        if (col == null) {
            throw new DBCException("Collection '" + colName + "' not found in database '" +
                database.getName() + "'");
        }
        return col;
    }

}
