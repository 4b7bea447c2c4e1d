/*
 * Runs the Item DAO end to end outside the tests. It loads a Spring context and inserts four
 * items. It then prints each finder's result through Item.toString, for instance [apple (3), dates
 * (5)] for the limit-and-offset query. Finally it runs the Hibernate parameter check on
 * findPricedFrom and closes the context.
 */
package net.sf.valnenix.example

import javax.persistence.EntityManagerFactory

import net.sf.valnenix.impl.hibernate.HibernateParametersChecker

import org.springframework.context.support.ClassPathXmlApplicationContext

/** Declares an Item DAO in a Spring context, stores a few items and runs its finders. */
class Example {
    static void main(String[] args) {
        def context = new ClassPathXmlApplicationContext('example-context.xml')
        ItemDao dao = context.getBean(ItemDao)
        ['apple': 3, 'bread': 2, 'cheese': 7, 'dates': 5].each { name, price -> dao.create(new Item(name: name, price: price)) }

        println "findByName('bread'): ${dao.findByName('bread')}"
        println "findPricedFrom(2, limit 2, offset 1): ${dao.findPricedFrom(2, 2, 1)}"
        println "findCheaperThan(5): ${dao.findCheaperThan(5)}"
        println "findNamesLike('%e%'): ${dao.findNamesLike('%e%')}"

        def sessionFactory = context.getBean(EntityManagerFactory).sessionFactory
        // getMethod needs the exact declared types int, Integer and Integer.
        HibernateParametersChecker.check(sessionFactory, ItemDao.getMethod('findPricedFrom', int, Integer, Integer), [:])
        println 'HibernateParametersChecker.check passed for findPricedFrom'
        context.close()
    }
}
