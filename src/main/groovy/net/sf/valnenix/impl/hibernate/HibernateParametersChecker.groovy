/*
 * Checks a DAO method's parameters against the parameter metadata of its Hibernate query. The
 * constructor extracts that metadata once, by visiting the method's query with a
 * ParameterMetadataExtractor. The inherited check() then runs, and the overrides below supply the
 * expected ordinal count, named parameters and parameter types. Hibernate lookup failures are
 * rethrown as SpecificationViolationException tied to the method.
 */
package net.sf.valnenix.impl.hibernate

import java.lang.reflect.Method

import net.sf.valnenix.QueryArgumentTransformer
import net.sf.valnenix.impl.ParametersChecker
import net.sf.valnenix.impl.SpecificationViolationException
import net.sf.valnenix.impl.Utils

import org.hibernate.QueryParameterException
import org.hibernate.SessionFactory
import org.hibernate.type.Type
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

final class HibernateParametersChecker extends ParametersChecker {
    /**
     * Untyped because it holds whatever Utils.visitQuery returns, so the calls made on it are
     * resolved at runtime.
     */
    private final def metadata

    private HibernateParametersChecker(@NotNull final SessionFactory sessionFactory,
                                       @NotNull final Method method,
                                       @NotNull final Map<Class<?>, QueryArgumentTransformer> transformers) {
        super(method, transformers)
        this.metadata = Utils.visitQuery(method, new ParameterMetadataExtractor(sessionFactory, method))
    }

    /**
     * Builds a checker and runs it at once, so callers never hold a half-used instance.
     */
    static void check(@NotNull final SessionFactory sessionFactory,
                      @NotNull final Method method,
                      @NotNull final Map<Class<?>, QueryArgumentTransformer> transformers) {
        new HibernateParametersChecker(sessionFactory, method, transformers).check()
    }

    @Override
    protected
    @Nullable
    Class<?> getExpectedType(@NotNull final String paramName) {
        def descriptor
        // An unknown parameter name raises QueryParameterException, which is reported together
        // with that name.
        try {
            descriptor = metadata.getNamedParameterDescriptor(paramName)
        } catch (final QueryParameterException e) {
            throw new SpecificationViolationException(String.format("Query doesn't have named parameter '%s'", paramName), getMethod(), e)
        }
        Type expectedType = descriptor.getExpectedType()
        // Hibernate may not know a parameter's type, and in that case null is returned as the
        // @Nullable contract allows.
        if (expectedType == null) {
            return null
        }
        return expectedType.getReturnedClass()
    }

    @Override
    protected int getExpectedOrdinalParametersCount() {
        return metadata.getOrdinalParameterCount()
    }

    @Override
    protected Set<String> getExpectedNamedParameters() {
        return metadata.getNamedParameterNames()
    }

    @Override
    protected
    @Nullable
    Class<?> getExpectedType(final int paramIndex) {
        // An index beyond the query's ordinal parameters may surface as either exception type, and
        // both report the same violation.
        try {
            return metadata.getOrdinalParameterDescriptor(paramIndex).getExpectedType()?.getReturnedClass()
        } catch (final QueryParameterException e) {
            throw new SpecificationViolationException("Query doesn't have enough indexed parameters", getMethod(), e)
        } catch (IndexOutOfBoundsException e) {
            throw new SpecificationViolationException("Query doesn't have enough indexed parameters", getMethod(), e)
        }
    }
}
