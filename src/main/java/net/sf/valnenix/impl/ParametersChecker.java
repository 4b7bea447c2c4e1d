package net.sf.valnenix.impl;

import java.lang.reflect.Method;
import java.util.HashSet;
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
        final java.lang.reflect.Parameter[] parameters = method.getParameters();
        final Map<Object, Class<?>> actualTypes = new java.util.LinkedHashMap<Object, Class<?>>();
        final Set<String> named = new HashSet<String>();
        int ordinal = 0;
        for(int i=0; i<types.length; i++) {
            final Param param = parameters[i].getAnnotation(Param.class);
            if(param!=null && (param.limit() || param.offset())) {
                continue;
            }
            if(param!=null && !param.value().isEmpty()) {
                named.add(param.value());
                actualTypes.put(param.value(), types[i]);
            } else {
                actualTypes.put(++ordinal, types[i]);
            }
        }
        if(ordinal!=getExpectedOrdinalParametersCount()) {
            throw new SpecificationViolationException("Query expects "+getExpectedOrdinalParametersCount()+" indexed parameters, the method has "+ordinal+".", method);
        }
        if(!named.equals(getExpectedNamedParameters())) {
            throw new SpecificationViolationException("Query expects named parameters "+getExpectedNamedParameters()+", the method has "+named+".", method);
        }
        // positions count from 1, as JPA counts them
        for(final Map.Entry<Object, Class<?>> entry:actualTypes.entrySet()) {
            if(transformers.containsKey(entry.getValue())) {
                continue;
            }
            final Class<?> expected = entry.getKey() instanceof String ? getExpectedType((String) entry.getKey()) : getExpectedType((Integer) entry.getKey());
            if(expected!=null && !ClassUtils.resolvePrimitiveIfNecessary(expected).isAssignableFrom(ClassUtils.resolvePrimitiveIfNecessary(entry.getValue()))) {
                throw new SpecificationViolationException("Parameter "+entry.getKey()+" is "+entry.getValue().getName()+", the query expects "+expected.getName()+".", method);
            }
        }
    }

    protected abstract @Nullable Class<?> getExpectedType(int paramIndex);

    protected abstract int getExpectedOrdinalParametersCount();

    protected abstract @NotNull Set<String> getExpectedNamedParameters();

    protected abstract @Nullable Class<?> getExpectedType(@NotNull String paramName);
}
