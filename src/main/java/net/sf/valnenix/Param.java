package net.sf.valnenix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a finder parameter: value is the name of the query parameter it binds, or the parameter
 * is the limit or offset (an Integer, null for none). Unmarked parameters bind by position.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
    String value() default "";

    boolean limit() default false;

    boolean offset() default false;
}
