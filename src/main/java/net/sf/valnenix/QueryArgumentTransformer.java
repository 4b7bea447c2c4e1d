package net.sf.valnenix;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a finder argument of the type it is registered for into the value bound to the query.
 */
public interface QueryArgumentTransformer {
    @Nullable Object transform(@Nullable Object argument);
}
