/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter as a property the host shows (and, when editable, lets the user change through
 * the matching setter).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {

    boolean viewable() default false;

    boolean editable() default false;

    boolean password() default false;

    int order() default Integer.MAX_VALUE;

    @SuppressWarnings("rawtypes")
    Class<? extends IPropertyValueListProvider> listProvider() default IPropertyValueListProvider.class;
}
