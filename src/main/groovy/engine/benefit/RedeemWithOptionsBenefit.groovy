/*
 * Redeems items for the customer's points: an item taken with the first redeem option costs its
 * points plus its price, so the benefit is the item's xprice less that price (a loss when the
 * price is higher). Empty applies (value 0) are dropped when removeEmptyApply is set. Points are
 * spent from the ticket's customer points, and the item is kept among the ticket's redeemed items.
 */
package engine.benefit

import cache.CacheDataManager
import catalog.Item
import catalog.Ticket
import engine.response.BenefitApply
import engine.response.RedeemWithOptionBenefitApply
import redeem.CatalogRedeemList

class RedeemWithOptionsBenefit extends BenefitBase {
    static class RedeemOption {
        Double points = 0d
        Double price = 0d
        boolean apply = false
    }

    Map<String, RedeemOption> redeemOptions = [:]
    boolean removeEmptyApply = false

    RedeemWithOptionsBenefit() {
        this.benefitType = 'RedeemWithOptions'
    }

    @Override
    protected BenefitApply newBenefitApply() {
        return new RedeemWithOptionBenefitApply()
    }

    @Override
    List<BenefitApply> process(Ticket t) {
        return super.process(t).findAll { !removeEmptyApply || it.value != 0 }
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitApply, Item item, double xpSubtotal, double xpSum, double xpConsecutive, Ticket t) {
        RedeemOption option = redeemOptions.values().first()
        benefitApply.value = xpSubtotal - option.price
        benefitApply.points = option.points
        checkPartialAccumulatedLimits(benefitApply, t)
    }

    boolean updateCustomerPoints(RedeemWithOptionBenefitApply benefitApply, Ticket t) {
        if (benefitApply.points > t.customerPoints) return false
        t.customerPoints -= benefitApply.points
        CacheDataManager.catalogRedeemBuffer.computeIfAbsent(t.keyTicket) { new CatalogRedeemList() }.items[benefitApply.seq] = benefitApply.points
        return true
    }
}
