package com.renritor.model;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.sql.SQLDialect;

/**
 * Base dialect of the document data sources: the words it knows, case-insensitively.
 */
public abstract class NoSQLDialect implements SQLDialect {

    /**
     * Case-insensitive keys: "select" and "SELECT" are one entry, and a later addKeywords
     * overwrites the earlier type.
     */
    private final Map<String, DBPKeywordType> keywords = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    protected final Set<String> types = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public void addKeywords(Collection<String> words, DBPKeywordType type) {
        for (String word : words) {
            keywords.put(word, type);
        }
    }

    /**
     * The kind of a known word (a data type name is a TYPE), or null for other words.
     */
    public DBPKeywordType getKeywordType(String word) {
        DBPKeywordType type = keywords.get(word);
        // A word registered as a keyword stays a keyword even if it is also a type name.
        return type == null && types.contains(word) ? DBPKeywordType.TYPE : type;
    }
}
