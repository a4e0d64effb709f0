/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * A new array of the given component type: the elements of the array, then the added one.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] add(Class<T> type, T[] array, T add) {
        int length = array == null ? 0 : array.length;
        T[] result = (T[]) Array.newInstance(type, length + 1);
        if (length > 0) {
            System.arraycopy(array, 0, result, 0, length);
        }
        result[length] = add;
        return result;
    }
}
