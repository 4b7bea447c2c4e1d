package net.sf.valnenix;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CRUD operations for one entity type. A DAO interface extends it and adds its finder methods.
 */
public interface Dao<E extends PersistentEntity<K>, K extends Serializable> {
    void create(@NotNull E o);

    void delete(@NotNull E o);

    /**
     * Returns null when no entity has this id.
     */
    @Nullable E get(@NotNull K id);

    /**
     * Returns the managed copy, the argument stays unmanaged.
     */
    @NotNull E merge(@NotNull E o);

    void refresh(@NotNull E o);

    void saveOrUpdate(@NotNull E o);

    void update(@NotNull E o);
}
