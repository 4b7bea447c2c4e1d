package net.sf.valnenix;

import java.io.Serializable;

/**
 * Implemented by the entities that a {@link Dao} handles; K is the type of their id.
 */
public interface PersistentEntity<K extends Serializable> {
}
