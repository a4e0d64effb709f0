/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.sql.parser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

import org.jkiss.dbeaver.model.exec.DBCException;

/**
 * Parses SQL text into a syntax tree (JSqlParser).
 */
public class SQLSemanticProcessor {

    public static Statement parseQuery(String sql) throws DBCException {
        try {
            return CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            throw new DBCException("Can't parse SQL query: " + e.getMessage(), e);
        }
    }

    public static Expression parseCondExpression(String condition) throws DBCException {
        try {
            return CCJSqlParserUtil.parseCondExpression(condition);
        } catch (JSQLParserException e) {
            throw new DBCException("Can't parse SQL condition: " + e.getMessage(), e);
        }
    }
}
