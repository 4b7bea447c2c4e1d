/*
 * Implements the CRUD side of Dao for one entity class, on top of the finder support it inherits.
 * Each operation takes the EntityManager bound to the current transaction and checks the entity's
 * managed state where the operation needs it. It then makes the JPA call and sends any
 * RuntimeException, including a failed Spring Assert, through the same exception translation.
 */
package net.sf.valnenix.impl.jpa;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import net.sf.valnenix.Dao;
import net.sf.valnenix.PersistentEntity;

import org.jetbrains.annotations.NotNull;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;

final class JpaEntityDao<E extends PersistentEntity<K>, K extends Serializable> extends JpaDao implements Dao<E, K> {
    /**
     * Passed to find so that lookups by id resolve to this entity type.
     */
    private final @NotNull Class<E> entityType;

    JpaEntityDao(final @NotNull Class<E> entityType, final @NotNull EntityManagerFactory entityManagerFactory) {
        super(entityManagerFactory);
        this.entityType = entityType;
    }

    public void create(final @NotNull E o) {
        final EntityManager entityManager = getEntityManager();
        try {
            // A managed instance is refused, so create can't silently do nothing for an entity
            // already in the persistence context.
            org.springframework.util.Assert.isTrue(!entityManager.contains(o), "You're trying to persist already persistent entity: "+o);
            
            entityManager.persist(o);
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public void delete(final @NotNull E o) {
        final EntityManager entityManager = getEntityManager();
        try {
            org.springframework.util.Assert.isTrue(entityManager.contains(o), "You're trying to delete transient/detached entity: "+o);
            
            entityManager.remove(o);
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public E get(final @NotNull K id) {
        final EntityManager entityManager = getEntityManager();
        try {
            // find returns null when no row has this id.
            return entityManager.find(entityType, id);
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public @NotNull E merge(final @NotNull E o) {
        final EntityManager entityManager = getEntityManager();
        try {
            // When the argument is detached, merge copies its state onto a managed instance and
            // returns that instance, leaving the argument unmanaged; callers should continue with
            // the result.
            return entityManager.merge(o);
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public void refresh(final @NotNull E o) {
        final EntityManager entityManager = getEntityManager();
        try {

            // Overwrites the instance's state with the database's, discarding unflushed changes;
            // JPA requires the instance to be managed.
            entityManager.refresh(o);
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public void saveOrUpdate(final @NotNull E o) {
        final EntityManager entityManager = getEntityManager();
        try {
            // A new instance (no id yet) is persisted; one that has an id, such as a detached
            // instance from an earlier transaction, is merged.
            if(entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(o)==null) {
                entityManager.persist(o);
            } else {
                // The merged copy isn't kept, so after this branch the caller's instance is still
                // not managed.
                entityManager.merge(o);
            }
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public void update(final @NotNull E o) {
        final EntityManager entityManager = getEntityManager();
        try {
            org.springframework.util.Assert.isTrue(entityManager.contains(o), "You're trying to update transient/detached entity: "+o);

            // For an instance that is already managed, persist changes nothing beyond cascading,
            // so its modifications reach the database when the persistence context is flushed.
            entityManager.persist(o);
        } catch (RuntimeException ex) {
            throw DataAccessUtils.translateIfNecessary(ex, EntityManagerFactoryUtils::convertJpaAccessExceptionIfPossible);
        }
    }

    public String toString() {
        return "Entity Dao for "+entityType.getName();
    }
}
