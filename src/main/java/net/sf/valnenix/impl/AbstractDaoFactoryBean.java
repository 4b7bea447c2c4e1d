/*
 * Builds a JDK proxy for a DAO interface and hands it out as a singleton bean. afterPropertiesSet
 * first has the subclass validate the interface against the transformers. It then gets a
 * FinderExecutor from createDao and wraps it in an invocation handler. Each call is routed by
 * declaring class: Object's and Dao's methods are invoked reflectively on the executor. Any other
 * method has its arguments sorted by @Param into named, positional, limit and offset values and
 * runs as a list or single finder.
 */
package net.sf.valnenix.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.valnenix.Dao;
import net.sf.valnenix.Param;
import net.sf.valnenix.PersistentEntity;
import net.sf.valnenix.QueryArgumentTransformer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ReflectionUtils;

/**
 * Makes a DAO interface into a bean: Dao's methods go to the DAO that createDao gives, every
 * other method runs its finder query. Each call but Object's methods runs in a transaction.
 */
public abstract class AbstractDaoFactoryBean implements FactoryBean<Object>, InitializingBean {
    private final @NotNull Class<?> daoInterface;
    private final @Nullable Class<? extends PersistentEntity<?>> entityType;
    private final @NotNull TransactionTemplate transactionTemplate;
    /**
     * Lookup is a plain get on the Class key, so only the exact declared parameter type matches.
     * Call setTransformers before afterPropertiesSet so that validate sees the same map the
     * handler uses.
     */
    private @NotNull Map<Class<?>, QueryArgumentTransformer> transformers = Collections.emptyMap();
    /**
     * Set only by afterPropertiesSet, so getObject returns null before that.
     */
    private Object dao;

    protected AbstractDaoFactoryBean(final @NotNull Class<?> daoInterface, final @Nullable Class<? extends PersistentEntity<?>> entityType, final @NotNull PlatformTransactionManager transactionManager) {
        this.daoInterface = daoInterface;
        this.entityType = entityType;
        // The template keeps its default settings, so each proxied call joins an existing
        // transaction or starts a new one.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Transformers applied to the finder arguments whose declared type is the key.
     */
    public void setTransformers(final @NotNull Map<Class<?>, QueryArgumentTransformer> transformers) {
        this.transformers = transformers;
    }

    /**
     * The returned executor also receives Dao's methods by reflection in call, so those calls work
     * only if it implements Dao as well.
     */
    protected abstract @NotNull FinderExecutor createDao(@Nullable Class<?> entityType);

    /**
     * Runs before any executor or proxy exists; if it throws, dao stays null.
     */
    protected abstract void validate(@NotNull Class<?> daoInterface, @NotNull Map<Class<?>, QueryArgumentTransformer> transformers);

    public void afterPropertiesSet() {
        validate(daoInterface, transformers);
        final FinderExecutor executor = createDao(entityType);
        dao = Proxy.newProxyInstance(daoInterface.getClassLoader(), new Class<?>[]{daoInterface}, new InvocationHandler() {
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                // Proxy passes null for methods without parameters; an empty array keeps the
                // reflective calls and the loop in call uniform.
                final Object[] arguments = args==null ? new Object[0] : args;
                if(method.getDeclaringClass().equals(Object.class)) {
                    // toString, hashCode and equals need no transaction
                    return ReflectionUtils.invokeMethod(method, executor, arguments);
                }
                // The callback's result is the proxied method's result; a runtime exception thrown
                // inside rolls the transaction back under the template's default rules.
                return transactionTemplate.execute(new TransactionCallback<Object>() {
                    public Object doInTransaction(final TransactionStatus status) {
                        return call(executor, method, arguments);
                    }
                });
            }
        });
    }

    private Object call(final @NotNull FinderExecutor executor, final @NotNull Method method, final @NotNull Object[] args) {
        if(method.getDeclaringClass().equals(Dao.class)) {
            // the DAO's own exceptions reach the caller unwrapped
            return ReflectionUtils.invokeMethod(method, executor, args);
        }
        final Class<?>[] types = method.getParameterTypes();
        final java.lang.reflect.Parameter[] parameters = method.getParameters();
        final Map<String, Object> named = new HashMap<String, Object>();
        final List<Object> indexed = new ArrayList<Object>();
        Integer limit = null;
        Integer offset = null;
        for(int i=0; i<args.length; i++) {
            final Param param = parameters[i].getAnnotation(Param.class);
            if(param!=null && param.limit()) {
                // Limit and offset bypass the transformers and the query's parameters; a value
                // that is not an Integer fails this cast.
                limit = (Integer) args[i];
            } else if(param!=null && param.offset()) {
                offset = (Integer) args[i];
            } else {
                // The transformer is chosen by the declared parameter type, not the argument's
                // runtime class, and its result may be null.
                final QueryArgumentTransformer transformer = transformers.get(types[i]);
                final Object value = transformer==null ? args[i] : transformer.transform(args[i]);
                if(param!=null && !param.value().isEmpty()) {
                    named.put(param.value(), value);
                } else {
                    indexed.add(value);
                }
            }
        }
        // Any Collection subtype counts as a list result; if any named argument was collected, the
        // named overload is used.
        if(Collection.class.isAssignableFrom(method.getReturnType())) {
            return named.isEmpty() ? executor.executeListFinder(method, indexed.toArray(), limit, offset) : executor.executeListFinder(method, named, limit, offset);
        }
        // Single finders take no limit or offset, so those parameters have no effect when the
        // return type is not a Collection.
        return named.isEmpty() ? executor.executeSingleFinder(method, indexed.toArray()) : executor.executeSingleFinder(method, named);
    }

    public Object getObject() {
        return dao;
    }

    public Class<?> getObjectType() {
        return daoInterface;
    }

    /**
     * The one proxy built in afterPropertiesSet is shared by every caller.
     */
    public boolean isSingleton() {
        return true;
    }
}
