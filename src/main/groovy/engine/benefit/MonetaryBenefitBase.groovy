/*
 * A benefit worth an amount of money (the staggered value, else getTotalBenefit), shared out over
 * the set by xprice: each item gets the rounded running share less the rounded share before it, so
 * the shares sum to the rounded amount. The amount never passes the set's total.
 */
package engine.benefit

import cache.Configuration
import catalog.Item
import catalog.Ticket
import engine.response.BenefitApply

abstract class MonetaryBenefitBase extends BenefitBase {

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitApply, Item item, double xpSubtotal, double xpSum, double xpConsecutive, Ticket t) {
        double share = Math.min(benefitApply.staggeredValue ?: getTotalBenefit(t), xpSum) / xpSum
        benefitApply.value = Configuration.roundDecimal((xpSubtotal + xpConsecutive) * share) - Configuration.roundDecimal(xpConsecutive * share)
        checkPartialAccumulatedLimits(benefitApply, t)
    }
}
