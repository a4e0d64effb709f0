package com.renritor.model;

import java.util.regex.Pattern;

/**
 * Constants shared by the document (NoSQL) data sources.
 */
public class NoSQLConstants {

    /**
     * A query (comments already stripped) that starts with an SQL verb the SQL path handles.
     * Anything else is run as JavaScript. Used with matches(), so it spans the whole text.
     */
    public static final Pattern SQL_PATTERN = Pattern.compile(
        "\\s*(SELECT|INSERT|UPDATE|DELETE|CREATE|DROP|ALTER|USE)\\b.*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
