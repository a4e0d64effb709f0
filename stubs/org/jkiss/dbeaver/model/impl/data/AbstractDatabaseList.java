/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.impl.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jkiss.dbeaver.model.data.DBDComplexValue;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * Base of list (array) values: items of one component type, shown and edited with its handler, and
 * iterated in order.
 */
public abstract class AbstractDatabaseList implements DBDComplexValue, Iterable<Object> {

    public abstract DBSDataType getComponentType();

    public abstract DBDValueHandler getComponentValueHandler();

    public abstract int getItemCount();

    public abstract Object getItem(int index);

    public abstract void setItem(int index, Object value);

    /**
     * Replaces all items.
     */
    public abstract void setContents(Object[] contents);

    @Override
    public Iterator<Object> iterator() {
        return new Iterator<>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < getItemCount();
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return getItem(index++);
            }
        };
    }
}
