/*
 * Defines the SQL dialect for Mongo scripts. A shared instance registers the JavaScript keywords
 * and types as dialect words, quotes identifiers with double quotes, and lets identifiers start
 * with an underscore.
 */
package com.renritor.db.mongodb.model;

import com.renritor.db.mongodb.MongoConstants;
import com.renritor.model.NoSQLDialect;

import java.util.Arrays;
import java.util.Collections;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPKeywordType;

/**
 * MongoDB SQL dialect.
 */
public class MGSQLDialect extends NoSQLDialect {

    public static final MGSQLDialect INSTANCE = new MGSQLDialect();

    public MGSQLDialect() {
        // Add all JS stuff as keywords of this dialect
        this.addKeywords(Arrays.asList(MongoConstants.JS_KEYWORDS), DBPKeywordType.KEYWORD);

        // Add all JS types
        Collections.addAll(this.types, MongoConstants.JS_TYPES);
    }

    @NotNull
    @Override
    public String getDialectName() {
        return "Mongo";
    }

    @Override
    public String[][] getIdentifierQuoteStrings()
    {
        // A single pair: the same double quote opens and closes an identifier.
        return new String[][] { { "\"", "\"" } };
    }

    @Override
    public boolean validIdentifierStart(char c)
    {
        // An underscore is accepted even when the parent rejects it, and every other character
        // follows the parent's rule.
        if (!super.validIdentifierStart(c) && c != '_') {
            return false;
        }
        return true;
    }
}
