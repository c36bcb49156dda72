/*
 * What one promotion gives a ticket: its benefit applies and, for a combo, its condition
 * elements (one ticket per combo instance, each with its benefit group). Relevance is the total
 * discount, of the first combo instance for a combo; the recovery value is what the benefited
 * items still bring in (their xprice less the discount).
 */
package engine.response

import cache.CacheDataManager
import catalog.Ticket
import engine.benefit.RedeemWithOptionsBenefit
import engine.promotion.ModularPromotion

class PromotionApply {
    ModularPromotion promotionBase
    List<BenefitApply> benefitAppliedElements = []
    List<Ticket> conditionAppliedElements = []
    boolean isCombo = false
    boolean isRedeemWithOptions = false
    Double relevance = 0d
    Double totalDiscount = 0d

    void setIsRedeemWithOptions() {
        isRedeemWithOptions = benefitAppliedElements.any { it.benefit instanceof RedeemWithOptionsBenefit }
    }

    // Items the ticket already redeemed are not redeemed again.
    void removeItemsFromRedeemWithOptions(Ticket t) {
        Map redeemed = CacheDataManager.catalogRedeemBuffer[t.keyTicket]?.items
        if (isRedeemWithOptions && redeemed)
            benefitAppliedElements.removeAll { it.benefit instanceof RedeemWithOptionsBenefit && redeemed.containsKey(it.seq) }
    }

    void setRelevance() {
        sumTotalDiscount(isCombo && conditionAppliedElements ? conditionAppliedElements[0].benefitGroup : '')
        relevance = totalDiscount
    }

    void sumTotalDiscount(String group) {
        totalDiscount = benefitAppliedElements.sum(0d) { BenefitApply it -> getBenefitValue(it, group) } as Double
    }

    Double getRecoveryValue() {
        return benefitAppliedElements.sum(0d) { BenefitApply it -> it.xprice - it.value } as Double
    }

    // An empty group takes every apply; otherwise only those of that group count.
    Double getBenefitValue(BenefitApply benefitApply, String group) {
        return !group || benefitApply.group == group ? benefitApply.value : 0d
    }

    @Override
    PromotionApply clone() {
        return new PromotionApply(promotionBase: promotionBase, benefitAppliedElements: new ArrayList<>(benefitAppliedElements),
                conditionAppliedElements: new ArrayList<>(conditionAppliedElements), isCombo: isCombo,
                isRedeemWithOptions: isRedeemWithOptions, relevance: relevance, totalDiscount: totalDiscount)
    }
}
