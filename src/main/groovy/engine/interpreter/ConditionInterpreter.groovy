/*
 * Writes the condition methods of a PCB class. elementsOfCondition takes an item that is in any
 * of the item sets (any item without one); headerConditionApply holds when the ticket has a coupon
 * of each coupon set; assertCondition holds when the measure of the condition base's class, over
 * the items taken, reaches its value (1 by default).
 */
package engine.interpreter

import groovy.util.slurpersupport.NodeChild

class ConditionInterpreter {
    String code

    ConditionInterpreter(NodeChild conditionBase, PromotionClassEnum promoClass, Map<String, ElementSetInterpreter> sets) {
        Map<Boolean, List<ElementSetInterpreter>> byCoupon = sets.values().groupBy { it.elementType == 'coupon' }
        String itemTest = byCoupon[false]?.collect { "set${it.code}(item)" }?.join(' || ') ?: 'true'
        String headerTest = byCoupon[true]?.collect { "t.coupons.values().any { Coupon c -> set${it.code}(c) }" }?.join(' && ') ?: 'true'
        double value = (conditionBase['@value'].toString() ?: '1').toDouble()
        code = """    boolean headerConditionApply(Ticket t) {
        return ${headerTest}
    }

    boolean elementsOfCondition(Item item) {
        return ${itemTest}
    }

    boolean assertCondition(Ticket t) {
        return ${promoClass.measure}(conditionItems(t, this.&elementsOfCondition)) >= ${value}d
    }
"""
    }
}
