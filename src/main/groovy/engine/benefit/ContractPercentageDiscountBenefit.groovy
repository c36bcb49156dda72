/*
 * A percentage discount (value, or the staggered value) paid out of the customer's contract
 * balance: processBalances takes each apply from the ticket's balance, cut to what is left.
 */
package engine.benefit

import cache.Configuration
import catalog.Item
import catalog.Ticket
import engine.response.BenefitApply

class ContractPercentageDiscountBenefit extends BenefitBase {

    ContractPercentageDiscountBenefit() {
        this.isProrrateable = true
        this.benefitType = 'ContractPercentageDiscount'
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitApply, Item item, double xpSubtotal, double xpSum, double xpConsecutive, Ticket t) {
        benefitApply.value = Configuration.roundDecimal(xpSubtotal * (benefitApply.staggeredValue ?: value.toDouble()) / 100)
        checkPartialAccumulatedLimits(benefitApply, t)
    }

    void processBalances(List<BenefitApply> benefitApplies, Ticket t) {
        benefitApplies.each { BenefitApply it ->
            it.value = Math.min(it.value, t.contractBalance)
            t.contractBalance -= it.value
        }
    }
}
