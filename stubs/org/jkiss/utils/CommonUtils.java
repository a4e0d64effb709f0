/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Null-tolerant helpers for strings, collections and value conversion.
 */
public class CommonUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static <T> List<T> safeList(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    public static boolean equalObjects(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    public static Throwable getRootCause(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * Splits by the delimiter; parts are trimmed and empty parts dropped.
     */
    public static String[] split(String value, String delimiter) {
        List<String> parts = new ArrayList<>();
        if (value != null) {
            int start = 0;
            while (start <= value.length()) {
                int end = value.indexOf(delimiter, start);
                if (end < 0) {
                    end = value.length();
                }
                String part = value.substring(start, end).trim();
                if (!part.isEmpty()) {
                    parts.add(part);
                }
                start = end + delimiter.length();
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Booleans as they are, numbers true when not zero, anything else true only for the text "true".
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean b) {
            return b;
        } else if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public static boolean getBoolean(Object value, boolean defaultValue) {
        return value == null || isEmpty(value.toString()) ? defaultValue : toBoolean(value);
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                // fall through to the default
            }
        }
        return defaultValue;
    }
}
