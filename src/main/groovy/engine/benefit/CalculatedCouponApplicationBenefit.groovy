/*
 * Spends the ticket's coupons whose id is couponId: their amount left is shared out over the set
 * as money, and the coupons spent are kept in usedCoupons.
 */
package engine.benefit

import catalog.Coupon
import catalog.Ticket
import engine.response.BenefitApply

class CalculatedCouponApplicationBenefit extends MonetaryBenefitBase {
    String couponId
    List<Coupon> usedCoupons = []

    CalculatedCouponApplicationBenefit() {
        this.isProrrateable = true
        this.benefitType = 'CalculatedCouponApplication'
    }

    @Override
    List<BenefitApply> process(Ticket t) {
        usedCoupons = t.coupons.values().findAll { it.id == couponId && it.amount > 0 } as List<Coupon>
        return usedCoupons ? super.process(t) : []
    }

    @Override
    double getTotalBenefit(Ticket t) {
        return usedCoupons.sum(0d) { Coupon it -> it.amount } as double
    }
}
