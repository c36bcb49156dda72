/*
 * What generated condition code and the benefits ask of a ticket: its discountable items that meet
 * a condition, and their count, quantity, magnitude and amount.
 */
package helpers

import catalog.Item
import catalog.Ticket
import groovy.transform.CompileStatic

@CompileStatic
class TicketHelper {
    static List<Item> conditionItems(Ticket t, Closure<Boolean> condition) {
        return t.items.values().findAll { Item it -> it.discountable && condition.call(it) } as List<Item>
    }

    static double countItems(List<Item> items) {
        return items.size()
    }

    static double sumQty(List<Item> items) {
        return items.sum(0d) { Item it -> it.qty } as double
    }

    static double sumMagnitude(List<Item> items) {
        return items.sum(0d) { Item it -> it.magnitude } as double
    }

    static double sumXprice(List<Item> items) {
        return items.sum(0d) { Item it -> it.xprice } as double
    }
}
