/*
 * Called by the DAO proxy in AbstractDaoFactoryBean once a finder's arguments are sorted and
 * transformed. The list overloads serve Collection return types and also take limit and offset;
 * the single overloads serve the rest.
 */
package net.sf.valnenix.impl;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the query of a finder method with named or positional arguments.
 */
public interface FinderExecutor {
    @NotNull <T> List<T> executeListFinder(@NotNull Method method, @NotNull Map<String,?> namedArgs, @Nullable Integer limit, @Nullable Integer offset);

    /**
     * Positional values arrive in the method's declaration order.
     */
    @NotNull <T> List<T> executeListFinder(@NotNull Method method, @NotNull Object[] indexedArgs, @Nullable Integer limit, @Nullable Integer offset);

    <T> T executeSingleFinder(@NotNull Method method, @NotNull Map<String, ?> namedArgs);

    <T> T executeSingleFinder(@NotNull Method method, @NotNull Object[] indexedArgs);
}
