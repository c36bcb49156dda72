/*
 * The classes of a condition base (its className): what its ticket condition measures over the
 * items that it takes, through the TicketHelper function named here, and whether that is a base
 * amount or qty.
 */
package engine.interpreter

enum PromotionClassEnum {
    ITEMS('Items', 'countItems', false),
    QUANTITY('Quantity', 'sumQty', true),
    AMOUNT('Amount', 'sumXprice', true)

    final String className
    final String measure
    final boolean baseAmountOrQty

    PromotionClassEnum(String className, String measure, boolean baseAmountOrQty) {
        this.className = className
        this.measure = measure
        this.baseAmountOrQty = baseAmountOrQty
    }

    static Map<String, PromotionClassEnum> getPromotionClasses() {
        return values().collectEntries { [it.className, it] }
    }
}
