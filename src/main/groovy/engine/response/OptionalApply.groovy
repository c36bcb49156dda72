/*
 * One ticket under evaluation by a step: the live ticket and a copy of it from before anything
 * was consumed, the promotion applies of the evaluation, those recorded by the current step, and
 * the candidate promotions of MaxDiscountCombined. The applies of earlier steps are kept aside
 * while a step runs and put back before the step's own.
 */
package engine.response

import catalog.Ticket
import engine.promotion.ModularPromotion

class OptionalApply {
    Ticket ticket
    Ticket original
    List<PromotionApply> promotionApplies = []
    List<PromotionApply> stepPromotionApplies = []
    List<ModularPromotion> maxDiscountAllApply = []
    private List<PromotionApply> earlierPromotionApplies = []

    void saveStepPromotionApplies() {
        earlierPromotionApplies = promotionApplies
        promotionApplies = []
        stepPromotionApplies = []
    }

    void saveConsumeOriginalTicket() {
        original = ticket.cloneTicket()
    }

    // The first pass's promotions become the candidates, and from here on the steps chosen are
    // this apply's promotion applies.
    void saveStepPromotionAppliesInMaxDiscountAllApply() {
        maxDiscountAllApply = stepPromotionApplies*.promotionBase.unique() as List<ModularPromotion>
        stepPromotionApplies = []
        promotionApplies = stepPromotionApplies
    }

    void combineStepPromotionApplies() {
        promotionApplies = earlierPromotionApplies + stepPromotionApplies
    }

    void restoreConsumeTicket() {
        Ticket copy = original.cloneTicket()
        ticket.items = copy.items
        ticket.coupons = copy.coupons
    }
}
