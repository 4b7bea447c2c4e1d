/*
 * Declares the example DAO: the inherited CRUD methods plus four finders that mix named and inline
 * queries, JPQL and native SQL, positional and named parameters, and paging arguments.
 */
package net.sf.valnenix.example

import net.sf.valnenix.Dao
import net.sf.valnenix.Finder
import net.sf.valnenix.Param

interface ItemDao extends Dao<Item, Long> {
    /**
     * Returns a single result; when nothing matches, the tests expect
     * EmptyResultDataAccessException.
     */
    @Finder(value = 'Item.byName', named = true)
    Item findByName(@Param('name') String name)

    @Finder('from Item where price >= ? order by price')
    List<Item> findPricedFrom(int price, @Param(limit = true) Integer limit, @Param(offset = true) Integer offset)

    @Finder(value = 'Item.sqlCheaperThan', named = true, sql = true)
    List<Item> findCheaperThan(int price)

    @Finder(value = 'select name from Item where name like :prefix order by name', sql = true)
    List<String> findNamesLike(@Param('prefix') String prefix)
}
