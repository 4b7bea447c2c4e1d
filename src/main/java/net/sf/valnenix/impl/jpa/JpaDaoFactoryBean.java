/*
 * Builds the JPA-backed objects behind DAO interfaces and checks those interfaces against the
 * persistence unit. createDao returns a finder-only executor when no entity class is given.
 * Otherwise it first confirms the class is a managed entity and then returns an entity DAO.
 * validate walks the interface's methods, skipping those declared by Dao, and compiles the query
 * each one describes. It collects that query's positional count and named parameters and hands
 * them, with the argument transformers, to a ParametersChecker. Both paths open their own
 * EntityManager from the factory and close it before returning.
 */
package net.sf.valnenix.impl.jpa;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Parameter;
import javax.persistence.Query;

import net.sf.valnenix.Dao;
import net.sf.valnenix.PersistentEntity;
import net.sf.valnenix.QueryArgumentTransformer;
import net.sf.valnenix.impl.AbstractDaoFactoryBean;
import net.sf.valnenix.impl.FinderExecutor;
import net.sf.valnenix.impl.ParametersChecker;
import net.sf.valnenix.impl.SpecificationViolationException;
import net.sf.valnenix.impl.Utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.ReflectionUtils;

public final class JpaDaoFactoryBean extends AbstractDaoFactoryBean {
    /**
     * Shared with every DAO created here, and used directly for the short-lived EntityManagers
     * these checks need.
     */
    private final @NotNull EntityManagerFactory entityManagerFactory;

    protected JpaDaoFactoryBean(final @NotNull Class<?> daoInterface, final @Nullable Class<? extends PersistentEntity<?>> entityType, final @NotNull PlatformTransactionManager transactionManager, final @NotNull EntityManagerFactory entityManagerFactory) {
        super(daoInterface, entityType, transactionManager);
        this.entityManagerFactory = entityManagerFactory;
    }

    @SuppressWarnings({"unchecked"})
    protected @NotNull FinderExecutor createDao(@Nullable final Class<?> entityType) {
        if(entityType==null) {
            // Without an entity class there are no CRUD operations, only finders.
            return new JpaDao(entityManagerFactory);
        } else {
            // This EntityManager comes straight from the factory rather than from a transaction,
            // so the finally block closes it even when the check throws.
            final EntityManager entityManager = entityManagerFactory.createEntityManager();
            // Metamodel.entity throws IllegalArgumentException for a class that isn't an entity of
            // this persistence unit, so a wrong type aborts DAO creation.
            try {
                // fail early if the type is not a managed entity
                org.springframework.util.Assert.notNull(entityManager.getMetamodel().entity(entityType));
            }
            finally {
                entityManager.close();
            }

            // Constructed raw because entityType is only Class<?>, hence the unchecked suppression
            // on the method.
            return new JpaEntityDao(entityType, entityManagerFactory);
        }
    }

    protected void validate(final @NotNull Class<?> daoInterface, final @NotNull Map<Class<?>, QueryArgumentTransformer> transformers) {
        ReflectionUtils.doWithMethods(daoInterface, new ReflectionUtils.MethodCallback() {
            public void doWith(final Method method) {
                // Methods declared by Dao are the CRUD operations that JpaEntityDao implements
                // directly, so they are not checked as queries.
                if(method.getDeclaringClass().equals(Dao.class)) {
                    return;
                }

                // Each checked method gets its own EntityManager, which the finally block closes
                // whether the check passes or throws.
                final EntityManager entityManager = entityManagerFactory.createEntityManager();
                try {
                    final Query query = Utils.visitQuery(method, new Utils.QueryVisitor<Query>() {
                        public Query visitNamedQuery(final @NotNull String queryName) {
                            // Creating the query is what validates it: JPA throws
                            // IllegalArgumentException for an unknown name or malformed JPQL. That
                            // exception is rethrown as a specification violation naming the
                            // method; the named-query branches drop the cause, while the inline
                            // ones keep it.
                            try {
                                return entityManager.createNamedQuery(queryName);
                            } catch (IllegalArgumentException e) {
                                throw new SpecificationViolationException("No named query '"+queryName+"' found.", method);
                            }
                        }

                        public Query visitQuery(final @NotNull String query) {
                            try {
                                return entityManager.createQuery(query);
                            } catch (IllegalArgumentException e) {
                                throw new SpecificationViolationException("Invalid query: "+query, method, e);
                            }
                        }

                        public Query visitSQLNamedQuery(final @NotNull String queryName) {
                            try {
                                return entityManager.createNamedQuery(queryName);
                            } catch (IllegalArgumentException e) {
                                throw new SpecificationViolationException("No named query '"+queryName+"' found.", method);
                            }
                        }

                        public Query visitSQLQuery(final @NotNull String query) {
                            try {
                                return entityManager.createNativeQuery(query);
                            } catch (IllegalArgumentException e) {
                                throw new SpecificationViolationException("Invalid query: "+query, method, e);
                            }
                        }
                    });
                    // Unnamed parameters are positional and only counted, while named ones are
                    // collected. For example, 'where e.a = :a and e.b = :b' yields 0 and {a, b},
                    // and 'where e.a = ?1' yields 1 and an empty set.
                    int ordinalTmp = 0;
                    final Set<String> named=new HashSet<String>();
                    for(final Parameter parameter:query.getParameters()) {
                        if(parameter.getName()==null) {
                            ordinalTmp++;
                        }
                        else {
                            named.add(parameter.getName());
                        }
                    }
                    // The count is copied into a final local so the anonymous checker below can
                    // capture it.
                    final int ordinal=ordinalTmp;

                    new ParametersChecker(method, transformers) {
                        // paramIndex is passed unchanged to Query.getParameter(int), which looks
                        // the parameter up by its JPA position.
                        protected @NotNull Class<?> getExpectedType(int paramIndex) {
                            return query.getParameter(paramIndex).getParameterType();
                        }

                        protected int getExpectedOrdinalParametersCount() {
                            return ordinal;
                        }

                        protected @NotNull Set<String> getExpectedNamedParameters() {
                            return named;
                        }

                        protected @NotNull Class<?> getExpectedType(final @NotNull String paramName) {
                            return query.getParameter(paramName).getParameterType();
                        }
                    }.check();
                } finally {
                    entityManager.close();
                }
            }
        });
    }
}
