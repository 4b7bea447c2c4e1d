/*
 * Maps the example entity with one JPQL and one native named query, and rejects negative prices in
 * a pre-persist callback so a DAO insert fails before it is written.
 */
package net.sf.valnenix.example

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.NamedNativeQuery
import javax.persistence.NamedQuery
import javax.persistence.PrePersist

import net.sf.valnenix.PersistentEntity

@Entity
@NamedQuery(name = 'Item.byName', query = 'from Item where name = :name')
@NamedNativeQuery(name = 'Item.sqlCheaperThan', query = 'select * from Item where price < ? order by price', resultClass = Item)
class Item implements PersistentEntity<Long> {
    @Id @GeneratedValue
    Long id
    String name
    int price

    @PrePersist
    void checkPrice() {
        if (price < 0) throw new UnsupportedOperationException("negative price: $price")
    }

    /**
     * Prints as, say, bread (2).
     */
    String toString() { "$name ($price)" }
}
