/*
 * Runs finder queries for DAO interface methods through JPA. Each finder builds a Query from what
 * Utils.visitQuery finds on the method. It binds the caller's arguments by name from a map or by
 * position from an array, applies optional paging, and returns a list or a single result. Queries
 * are created on the EntityManager tied to the current Spring transaction, and any
 * RuntimeException goes through Spring's JPA exception translation before it leaves.
 */
package net.sf.valnenix.impl.jpa;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import net.sf.valnenix.impl.FinderExecutor;
import net.sf.valnenix.impl.Utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;

class JpaDao implements FinderExecutor {
    /**
     * Only the factory is held; the EntityManager is looked up again for every query, so the
     * instance keeps no per-transaction state.
     */
    private final @NotNull EntityManagerFactory entityManagerFactory;

    JpaDao(final @NotNull EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    /**
     * Returns the EntityManager that Spring has bound to the current transaction for this factory;
     * the declared exception signals a failure to obtain one.
     */
    protected final EntityManager getEntityManager() throws DataAccessResourceFailureException {
        return EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory);
    }

    public @NotNull <T> List<T> executeListFinder(final @NotNull Method method, final @NotNull Map<String,?> namedArgs, @Nullable Integer limit, @Nullable Integer offset) {
        try {
            //noinspection unchecked
            return populateParams(createQuery(method, limit, offset), namedArgs).getResultList();
        } catch (RuntimeException ex) {
            // translateIfNecessary throws the DataAccessException that the converter builds for a
            // recognised JPA exception, and otherwise rethrows the original unchanged.
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public @NotNull <T> List<T> executeListFinder(final @NotNull Method method, final @NotNull Object[] indexedArgs, @Nullable Integer limit, @Nullable Integer offset) {
        try {
            //noinspection unchecked
            return populateParams(createQuery(method, limit, offset), indexedArgs).getResultList();
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    /**
     * Runs without paging and relies on getSingleResult, which throws when the query yields no row
     * or more than one; those JPA exceptions are translated like the rest.
     */
    public <T> T executeSingleFinder(final @NotNull Method method, final @NotNull Map<String, ?> namedArgs) {
        try {
            //noinspection unchecked
            return (T) populateParams(createQuery(method, null, null), namedArgs).getSingleResult();
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public <T> T executeSingleFinder(final @NotNull Method method, final @NotNull Object[] indexedArgs) {
        try {
            //noinspection unchecked
            return (T) populateParams(createQuery(method, null, null), indexedArgs).getSingleResult();
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    /**
     * Each entry binds its key as a parameter name. An empty map binds nothing, and a key the
     * query doesn't declare makes JPA throw, which the calling finder translates.
     */
    private @NotNull Query populateParams(final @NotNull Query q, final @NotNull Map<String, ?> params) {
        for(final Map.Entry<String, ?> entry:params.entrySet()) {
            q.setParameter(entry.getKey(), entry.getValue());
        }
        return q;
    }

    /**
     * Array elements bind to positions in array order, with the first element at position 1, as
     * JPA counts positions. An empty array binds nothing.
     */
    private @NotNull Query populateParams(final @NotNull Query q, final @NotNull Object[] params) {
        int i=1;
        for(final Object param:params) {
            q.setParameter(i++, param);
        }
        return q;
    }

    private @NotNull Query createQuery(final @NotNull Method m, @Nullable Integer limit, @Nullable Integer offset) {
        final Query q = Utils.visitQuery(m, new Utils.QueryVisitor<Query>() {
            public Query visitNamedQuery(final @NotNull String queryName) {
                return getEntityManager().createNamedQuery(queryName);
            }

            public Query visitQuery(final @NotNull String query) {
                return getEntityManager().createQuery(query);
            }

            public Query visitSQLNamedQuery(final @NotNull String queryName) {
                // JPA resolves named native queries through createNamedQuery as well, so this
                // branch matches the JPQL named one.
                return getEntityManager().createNamedQuery(queryName);
            }

            public Query visitSQLQuery(final @NotNull String query) {
                return getEntityManager().createNativeQuery(query);
            }
        });
        // Paging applies only when given: limit 10 with offset 20 skips 20 rows and returns rows
        // 21 to 30 of the full result.
        if(limit!=null) {
            q.setMaxResults(limit);
        }
        if(offset!=null) {
            q.setFirstResult(offset);
        }
        return q;
    }
}
