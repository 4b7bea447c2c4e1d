package net.sf.valnenix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the query of a finder method: JPQL unless {@link #sql()}, the query text itself
 * unless {@link #named()}, in which case value is the name of the query.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Finder {
    String value();

    boolean named() default false;

    boolean sql() default false;
}
