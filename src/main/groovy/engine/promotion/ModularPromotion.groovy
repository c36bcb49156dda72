/*
 * A promotion of a map: its benefits, applied to the items that its condition base (found by
 * conditionBaseName) takes, when the base's header and ticket conditions hold. A combo gives each
 * benefited item as a combo instance: a ticket holding that item, whose benefit group is its
 * sequence.
 */
package engine.promotion

import catalog.Item
import catalog.Ticket
import engine.benefit.BenefitBase
import engine.interpreter.PromotionClassEnum
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

class ModularPromotion {
    String name
    String nro
    String conditionBaseName
    PromotionConditionBase conditionBase
    List<BenefitBase> benefits = []
    boolean hasCombo = false
    /** Whether the condition base asks for a base amount or qty */
    Closure<Boolean> hasBaseAmountOrQtyAsSimpleConditionClosure = {
        PromotionClassEnum.getPromotionClasses()[conditionBase?.className]?.baseAmountOrQty ?: false
    }
    /** Whether the applies of several benefits are taken together */
    Closure<Boolean> hasUnionBenefitAppliedElementClosure = { benefits.size() > 1 }

    void setBenefits(List<BenefitBase> benefits) {
        this.benefits = benefits
        benefits*.promotion = this
    }

    PromotionApply evaluate(OptionalApply optionalApply) {
        Ticket t = optionalApply.ticket
        PromotionApply pa = new PromotionApply(promotionBase: this, isCombo: hasCombo)
        if (conditionBase && !(conditionBase.assertConditionHeader.call(t) && conditionBase.assertConditionTicket.call(t))) return pa
        benefits.each { pa.benefitAppliedElements.addAll(it.process(t)) }
        if (hasCombo) {
            pa.benefitAppliedElements.each { it.group = it.seq.toString() }
            pa.conditionAppliedElements = pa.benefitAppliedElements*.seq.unique().collect { Integer seq ->
                new Ticket(benefitGroup: seq.toString(), items: new TreeMap<Integer, Item>([(seq): t.items[seq]]))
            }
        }
        return pa
    }
}
