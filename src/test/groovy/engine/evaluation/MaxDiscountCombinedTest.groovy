/*
 * MaxDiscountCombined picks the best combination of promotions for a ticket: the map's step on
 * three items, then the rules it rests on: per-seq trimming, the first pass's cap, count-type
 * limits, coupons running out and items with negative values.
 */
package engine.evaluation

import cache.CacheDataManager
import catalog.Ticket
import engine.benefit.CalculatedCouponApplicationBenefit
import engine.benefit.LimitStatus
import engine.benefit.NewPriceBenefit
import engine.promotion.ModularPromotion
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply
import maps.MapBase
import org.junit.Before
import org.junit.Test

class MaxDiscountCombinedTest {
    MaxDiscountCombined mdc = new MaxDiscountCombined()

    @Before
    void setUp() {
        EngineTestHelper.reset()
    }

    static Map<Integer, Double> valuesBySeq(PromotionApply pa) {
        // Maps each benefit apply's item sequence to its discount value.
        return pa.benefitAppliedElements.collectEntries { [it.seq, it.value] }
    }

    static PromotionApply apply(Map<Integer, List<Double>> xpriceAndValueBySeq) {
        // Builds a promotion apply from seq -> [xprice, value] with a blank promotion, which is
        // enough for comparing sequences.
        return new PromotionApply(promotionBase: new ModularPromotion(), benefitAppliedElements: xpriceAndValueBySeq.collect { seq, xv ->
            new BenefitApply(seq: seq, xprice: xv[0], value: xv[1]) })
    }

    @Test
    void mapStepKeepsTheLargerBenefitPerItemAndRestoresTheTicket() {
        MapBase map = EngineTestHelper.loadMap(EngineTestHelper.MAP, 'best')
        Ticket t = EngineTestHelper.ticket([['A', 3, 10], ['C', 1, 40], ['B', 2, 9]])
        t.contractBalance = 100d

        // One OptionalApply holding the ticket goes in, and the first result holds the chosen
        // applies.
        List<OptionalApply> result = map.steps[0].function.evaluate([new OptionalApply(ticket: t)])

        Map<String, Map<Integer, Double>> byPromotion = result[0].promotionApplies.collectEntries { [it.promotionBase.name, valuesBySeq(it)] }
        // Drinks at 5 gives A (10 − 5) × 3 = 15 and B (9 − 5) × 2 = 8. That is more than 10% of
        // their 30 and 18 (3 and 1.8), so Ten off keeps only C, at 10% of 40 = 4.
        assert byPromotion == ['Drinks at 5': [1: 15d, 3: 8d], 'Ten off': [2: 4d]]
        // The xprices are back at 30, 40 and 18 after evaluation, so what the step consumed does
        // not stay on the ticket.
        assert t.items.values()*.xprice == [30d, 40d, 18d]
    }

    @Test
    void sharedSequenceGoesToTheLargerValueThenTheLargerRecovery() {
        PromotionApply p1 = apply([1: [10d, 5d], 2: [10d, 3d]])
        PromotionApply p2 = apply([1: [10d, 5d], 2: [10d, 4d]])
        // Seq 2 goes to p2, whose 4 beats 3. Seq 1 ties at 5 and stays with p1, whose recovery
        // value over both applies is 5 + 7 = 12 against p2's 5 + 6 = 11.
        mdc.compareSequencesAndExcludeMinDiscount(p1, p2)
        assert valuesBySeq(p1) == [1: 5d] && valuesBySeq(p2) == [2: 4d]
    }

    @Test
    void candidateBeyondTheFirstPassCapIsRejected() {
        ModularPromotion promotion = new ModularPromotion(nro: '1', benefits: [new NewPriceBenefit(newprice: '5', unit: 'qty')])
        OptionalApply oa = new OptionalApply(ticket: EngineTestHelper.ticket([['A', 2, 10]]), maxDiscountAllApply: [promotion])
        oa.stepPromotionApplies = [new PromotionApply(promotionBase: promotion, benefitAppliedElements: [new BenefitApply(qty: 1d), new BenefitApply(qty: 2d)])]
        // The cap for nro '1' is the qty summed over the first pass's applies, 1 + 2 = 3.
        mdc.fillBenefitMaxMap([oa])
        assert mdc.benefitMax['1'].max == 3d

        mdc.benefitMax['1'].actual = 2d
        // With actual at 2 the promotion is not offered again; with actual at 1 it is.
        assert mdc.getMaxBenefitPromotion(oa) == []
        mdc.benefitMax['1'].actual = 1d
        assert mdc.getMaxBenefitPromotion(oa)*.promotionBase == [promotion]
    }

    @Test
    void countTypeLimitRemovesTheApply() {
        NewPriceBenefit benefit = new NewPriceBenefit(newprice: '5', hasLimit: true, benefitNumber: '9', limitType: 'uses', limit: '1')
        CacheDataManager.limitBalances['9-uses'] = new LimitStatus(limitType: 'uses', currentValue: 1d, maxValue: 1d)
        Ticket t = EngineTestHelper.ticket([['A', 1, 10]])
        PromotionApply pa = new PromotionApply(benefitAppliedElements: [new BenefitApply(seq: 1, value: 5d, benefit: benefit)])
        // The uses limit has 1 of 1 spent, so the apply is removed whole. StaggeredStep's
        // adjustment, by contrast, skips count-type limits.
        mdc.checkForLimits(pa, t, t.items)
        assert pa.benefitAppliedElements.isEmpty()
    }

    @Test
    void couponRunsOutAndIsRemoved() {
        Ticket t = EngineTestHelper.ticket([['A', 1, 40], ['B', 1, 40]])
        t.addElement('coupon', 5, [id: 'K', amount: '50'])
        CalculatedCouponApplicationBenefit benefit = new CalculatedCouponApplicationBenefit(couponId: 'K', usedCoupons: [t.coupons[5].clone()])
        ModularPromotion promotion = new ModularPromotion(benefits: [benefit], hasBaseAmountOrQtyAsSimpleConditionClosure: { true })
        PromotionApply pa = new PromotionApply(promotionBase: promotion, benefitAppliedElements: [
                new BenefitApply(seq: 2, value: 25d, xprice: 25d, benefit: benefit), new BenefitApply(seq: 1, value: 30d, xprice: 30d, benefit: benefit)])

        // The applies list seq 2 first, yet seq 1 keeps its 30 of the coupon's 50. The 20 left is
        // short of seq 2's 25, so that apply falls to 0 and the spent coupon leaves the ticket.
        mdc.removeFromContext(pa, t)

        assert valuesBySeq(pa) == [1: 30d, 2: 0d]
        assert t.coupons.isEmpty()
        assert t.items.values()*.xprice == [10d, 15d]
    }

    @Test
    void itemWithNegativeQtyIsLeftOut() {
        ModularPromotion promotion = new ModularPromotion(name: 'p', nro: '1', benefits: [new NewPriceBenefit(newprice: '5', unit: 'qty')])
        Ticket t = EngineTestHelper.ticket([['A', 2, 10], ['B', -1, 10]])
        List<OptionalApply> result = new MaxDiscountCombined(new Simple(promotion)).evaluate([new OptionalApply(ticket: t)])
        // B has qty −1, so it is marked not discountable and left out. A gets (10 − 5) × 2 = 10.
        assert valuesBySeq(result[0].promotionApplies[0]) == [1: 10d]
        assert !t.items[2].discountable
    }
}
