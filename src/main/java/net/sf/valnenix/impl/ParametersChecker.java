/*
 * Validates one finder method by sorting its parameters the same way the DAO proxy sorts arguments
 * at call time. It then compares the result with what a subclass reports about the query: the
 * positional count, the set of names and each parameter's type. check throws
 * SpecificationViolationException on the first mismatch, testing the count first, then the names,
 * then the types.
 */
package net.sf.valnenix.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.valnenix.Param;
import net.sf.valnenix.QueryArgumentTransformer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.ClassUtils;

/**
 * Checks a finder method's parameters against what its query expects: the count of positional
 * ones, the set of named ones and each one's type. Limit and offset parameters are left out.
 */
public abstract class ParametersChecker {
    private final @NotNull Method method;
    /**
     * Parameters whose declared type is a key here skip the type check, because their value is
     * transformed before binding.
     */
    private final @NotNull Map<Class<?>, QueryArgumentTransformer> transformers;

    protected ParametersChecker(final @NotNull Method method, final @NotNull Map<Class<?>, QueryArgumentTransformer> transformers) {
        this.method = method;
        this.transformers = transformers;
    }

    protected @NotNull Method getMethod() {
        return method;
    }

    public void check() {
        final Class<?>[] types = method.getParameterTypes();
        final Parameter[] parameters = method.getParameters();
        final List<Class<?>> indexed = new ArrayList<Class<?>>();
        final Map<String, Class<?>> named = new HashMap<String, Class<?>>();
        for(int i=0; i<types.length; i++) {
            final Param param = parameters[i].getAnnotation(Param.class);
            if(param!=null && (param.limit() || param.offset())) {
                continue;
            }
            // If two parameters share a name, the later one overwrites the earlier, so the name is
            // counted once.
            if(param!=null && !param.value().isEmpty()) {
                named.put(param.value(), types[i]);
            } else {
                indexed.add(types[i]);
            }
        }
        if(indexed.size()!=getExpectedOrdinalParametersCount()) {
            throw new SpecificationViolationException("Query expects "+getExpectedOrdinalParametersCount()+" indexed parameters, the method has "+indexed.size()+".", method);
        }
        // This is set equality: a name the query lacks and a name the method lacks both fail.
        if(!named.keySet().equals(getExpectedNamedParameters())) {
            throw new SpecificationViolationException("Query expects named parameters "+getExpectedNamedParameters()+", the method has "+named.keySet()+".", method);
        }
        for(int i=0; i<indexed.size(); i++) {
            // positions count from 1, as JPA counts them
            checkType(i+1, indexed.get(i));
        }
        for(final Map.Entry<String, Class<?>> entry:named.entrySet()) {
            checkType(entry.getKey(), entry.getValue());
        }
    }

    private void checkType(final @NotNull Object parameter, final @NotNull Class<?> actual) {
        if(transformers.containsKey(actual)) {
            return;
        }
        // The Integer branch receives the 1-based position boxed by the loop in check.
        final Class<?> expected = parameter instanceof String ? getExpectedType((String) parameter) : getExpectedType((Integer) parameter);
        // Primitives are boxed on both sides first, so an int parameter matches an expected
        // Integer and passes an expected Number, while a long against Integer fails. A null
        // expected type skips the check.
        if(expected!=null && !ClassUtils.resolvePrimitiveIfNecessary(expected).isAssignableFrom(ClassUtils.resolvePrimitiveIfNecessary(actual))) {
            throw new SpecificationViolationException("Parameter "+parameter+" is "+actual.getName()+", the query expects "+expected.getName()+".", method);
        }
    }

    /**
     * Called with 1-based positions, so the first positional parameter is 1.
     */
    protected abstract @Nullable Class<?> getExpectedType(int paramIndex);

    protected abstract int getExpectedOrdinalParametersCount();

    protected abstract @NotNull Set<String> getExpectedNamedParameters();

    protected abstract @Nullable Class<?> getExpectedType(@NotNull String paramName);
}
