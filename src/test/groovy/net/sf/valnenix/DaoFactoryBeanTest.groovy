/*
 * Tests DAO proxies built from annotated interfaces against a Spring context that is loaded once
 * per class. Class setup seeds four items that the finder tests read. The CRUD test deletes
 * whatever it adds, so those expectations hold in any run order. The validation tests build
 * factory beans, or call the Hibernate checker directly, on small interfaces that each break one
 * rule. All tests and the helper share the static context, DAO and EntityManagerFactory, so setup
 * runs before any test and the context closes after the last.
 */
package net.sf.valnenix

import static org.junit.Assert.assertThrows

import javax.persistence.EntityManagerFactory

import net.sf.valnenix.example.Item
import net.sf.valnenix.example.ItemDao
import net.sf.valnenix.impl.SpecificationViolationException
import net.sf.valnenix.impl.hibernate.HibernateParametersChecker
import net.sf.valnenix.impl.jpa.JpaDaoFactoryBean

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.springframework.context.support.ClassPathXmlApplicationContext
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.dao.InvalidDataAccessApiUsageException
import org.springframework.transaction.support.TransactionTemplate

/** Finder-only DAO; its Item arguments bind as the item's name through NameOf. */
interface ItemFinders {
    @Finder(value = 'Item.byName', named = true)
    List<Item> findNamedAs(@Param('name') Item sample)
}

class NameOf implements QueryArgumentTransformer {
    /**
     * Hands the query the name of an Item argument; any other argument type fails the cast with
     * ClassCastException.
     */
    Object transform(Object argument) { ((Item) argument).name }
}

interface NoFinder { List find() }
interface UnknownNamed { @Finder(value = 'Item.none', named = true) List find() }
interface InvalidQuery { @Finder('from Nowhere') List find() }
interface ExtraArg { @Finder('from Item where price > ?') List find(int low, int high) }
interface WrongName { @Finder('from Item where name = :name') List find(@Param('nom') String name) }
interface WrongType { @Finder('from Item where name = :name') List find(@Param('name') int name) }

class DaoFactoryBeanTest {
    static ClassPathXmlApplicationContext context
    static ItemDao dao
    static EntityManagerFactory emf

    @BeforeClass
    static void start() {
        context = new ClassPathXmlApplicationContext('test-context.xml')
        dao = context.getBean(ItemDao)
        emf = context.getBean(EntityManagerFactory)
        // The seed prices 3, 2, 7 and 5 are distinct, so each ordered finder below has exactly one
        // expected order.
        ['apple': 3, 'bread': 2, 'cheese': 7, 'dates': 5].each { name, price -> dao.create(new Item(name: name, price: price)) }
    }

    @AfterClass
    static void stop() {
        context.close()
    }

    private static JpaDaoFactoryBean bean(Class<?> daoInterface, Class<?> entityType = null) {
        new JpaDaoFactoryBean(daoInterface, entityType, context.getBean('transactionManager'), emf)
    }

    @Test
    void beanIsProxyOfDaoInterface() {
        assert context.getBean('itemDao') instanceof ItemDao
        assert context.getBean(ItemFinders).findNamedAs(new Item(name: 'apple'))*.price == [3]
    }

    @Test
    void crudAndGuards() {
        def item = new Item(name: 'egg', price: 1)
        dao.create(item)
        assert dao.get(item.id).name == 'egg'
        item.price = 4
        assert dao.merge(item).price == 4
        // Update and refresh need a managed entity, so each fetches it again inside its own
        // transaction.
        def tx = new TransactionTemplate(context.getBean('transactionManager'))
        tx.execute {
            Item managed = dao.get(item.id)
            managed.price = 6
            dao.update(managed)
        }
        tx.execute {
            Item managed = dao.get(item.id)
            managed.price = 0
            // refresh reloads the stored 6 and discards the unsaved 0.
            dao.refresh(managed)
            assert managed.price == 6
        }
        // Calling create on an already persistent entity is rejected, and so are update and delete
        // on the detached item outside a transaction.
        assertThrows(InvalidDataAccessApiUsageException) { tx.execute { dao.create(dao.get(item.id)) } }
        assertThrows(InvalidDataAccessApiUsageException) { dao.update(item) }
        assertThrows(InvalidDataAccessApiUsageException) { dao.delete(item) }
        tx.execute { dao.delete(dao.get(item.id)) }
        assert dao.get(item.id) == null
        def fig = new Item(name: 'fig', price: 9)
        // saveOrUpdate inserts a new entity and merges a detached one, as the two price checks
        // show.
        dao.saveOrUpdate(fig)
        assert dao.get(fig.id).name == 'fig'
        Item detached = dao.get(fig.id)
        detached.price = 8
        dao.saveOrUpdate(detached)
        assert dao.get(fig.id).price == 8
        // Item's @PrePersist check throws before any insert happens.
        def negative = assertThrows(UnsupportedOperationException) { dao.create(new Item(name: 'debt', price: -1)) }
        assert negative.message == 'negative price: -1'
        tx.execute { dao.delete(dao.get(fig.id)) }
    }

    @Test
    void listFinders() {
        assert context.getBean(ItemFinders).findNamedAs(new Item(name: 'bread'))*.name == ['bread']
        // A floor of 3 gives apple 3, dates 5 and cheese 7. With a floor of 2, offset 1 drops
        // bread and limit 2 keeps apple and dates.
        assert dao.findPricedFrom(3, null, null)*.name == ['apple', 'dates', 'cheese']
        assert dao.findPricedFrom(2, 2, 1)*.name == ['apple', 'dates']
        assert dao.findCheaperThan(5)*.name == ['bread', 'apple']
        assert dao.findNamesLike('%e%') == ['apple', 'bread', 'cheese', 'dates']
    }

    @Test
    void singleFinder() {
        assert dao.findByName('cheese').price == 7
        assertThrows(EmptyResultDataAccessException) { dao.findByName('none') }
    }

    @Test
    void startUpValidation() {
        [NoFinder, UnknownNamed, InvalidQuery, ExtraArg, WrongName, WrongType].each { daoInterface ->
            assertThrows(daoInterface.name, SpecificationViolationException) { bean(daoInterface).afterPropertiesSet() }
        }
        // NameOf is not an entity, so passing it as the entity type fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException) { bean(ItemDao, NameOf).afterPropertiesSet() }
    }

    @Test
    void hibernateParametersChecker() {
        def sessionFactory = emf.sessionFactory
        // Every ItemDao method passes with no transformers, while the ItemFinders method passes
        // only with NameOf registered for Item; NoFinder is not in the list below.
        ItemDao.declaredMethods.each { HibernateParametersChecker.check(sessionFactory, it, [:]) }
        HibernateParametersChecker.check(sessionFactory, ItemFinders.declaredMethods[0], [(Item): new NameOf()])
        [UnknownNamed, InvalidQuery, ExtraArg, WrongName, WrongType].each { daoInterface ->
            assertThrows(daoInterface.name, SpecificationViolationException) {
                HibernateParametersChecker.check(sessionFactory, daoInterface.declaredMethods[0], [:])
            }
        }
    }
}
