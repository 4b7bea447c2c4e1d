package net.sf.valnenix.impl;

import java.lang.reflect.Method;

import net.sf.valnenix.Finder;

import org.jetbrains.annotations.NotNull;

public final class Utils {
    private Utils() {
    }

    /**
     * Calls the visitor method that matches the {@link Finder} of the method.
     */
    public static <T> T visitQuery(final @NotNull Method method, final @NotNull QueryVisitor<T> visitor) {
        final Finder finder = method.getAnnotation(Finder.class);
        if(finder==null) {
            throw new SpecificationViolationException("Finder method has no @Finder query.", method);
        }
        if(finder.sql()) {
            return finder.named() ? visitor.visitSQLNamedQuery(finder.value()) : visitor.visitSQLQuery(finder.value());
        }
        return finder.named() ? visitor.visitNamedQuery(finder.value()) : visitor.visitQuery(finder.value());
    }

    /**
     * One method for each kind of query, each taking the query's name or text.
     */
    public interface QueryVisitor<T> {
        T visitNamedQuery(@NotNull String queryName);

        T visitQuery(@NotNull String query);

        T visitSQLNamedQuery(@NotNull String queryName);

        T visitSQLQuery(@NotNull String query);
    }
}
