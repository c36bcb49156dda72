/*
 * Evaluates one promotion on each apply's ticket and records what it gave, both as a promotion
 * apply and as a step apply.
 */
package engine.evaluation

import engine.promotion.ModularPromotion
import engine.response.OptionalApply
import engine.response.PromotionApply

class Simple extends FunctionBase {
    ModularPromotion promotion

    Simple(ModularPromotion promotion) {
        this.promotion = promotion
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        optionalApplies.each { OptionalApply oa ->
            PromotionApply pa = promotion.evaluate(oa)
            if (pa.benefitAppliedElements) {
                oa.promotionApplies << pa
                oa.stepPromotionApplies << pa
            }
        }
        return optionalApplies
    }
}
