/*
 * The ticket under evaluation: its keys, map version, items and coupons by sequence, the limit
 * balances of the evaluation, the customer's points and contract balance, and the flags that an
 * evaluation sets. A part of a ticket (a combo instance) is a ticket too, with a benefit group.
 */
package catalog

import engine.benefit.LimitStatus

class Ticket extends CatalogBase {
    String keyTicket
    String keyMap
    String mapVersion
    Map<Integer, Item> items = new TreeMap<Integer, Item>()
    Map<Integer, Coupon> coupons = new TreeMap<Integer, Coupon>()
    Map<String, LimitStatus> limitBalances = [:]
    Double customerPoints = 0d
    Double contractBalance = 0d
    boolean hasToIgnoreLimits = false
    boolean forceTotalPayment = false
    boolean skipPointsInMdc = false
    String benefitGroup

    // Callers hand in a plain map for a fresh evaluation.
    void setLimitBalances(Map limitBalances) {
        this.limitBalances = limitBalances
    }

    private Map<Integer, ? extends CatalogBase> elementsOf(String element) {
        return [item: items, coupon: coupons][element]
    }

    void addElement(String element, Integer seq, Map attrs) {
        CatalogBase added = element == 'coupon' ? new Coupon(sequence: seq) : new Item(sequence: seq)
        added.loadValues(attrs)
        added.afterLoadValues()
        elementsOf(element)[seq] = added
    }

    void removeElement(String element, Integer seq) {
        elementsOf(element).remove(seq)
    }

    List<CatalogBase> getAllElements() {
        return (items.values() + coupons.values()) as List<CatalogBase>
    }

    void consume(Ticket part) {
        part.items.keySet().each { items.remove(it) }
    }

    // Items, coupons and balances are copied one by one, so changing them leaves this ticket alone.
    Ticket cloneTicket() {
        Ticket copy = (Ticket) clone()
        copy.items = items.collectEntries(new TreeMap<Integer, Item>()) { k, v -> [k, v.clone()] }
        copy.coupons = coupons.collectEntries(new TreeMap<Integer, Coupon>()) { k, v -> [k, v.clone()] }
        copy.limitBalances = new LinkedHashMap<String, LimitStatus>(limitBalances)
        return copy
    }
}
