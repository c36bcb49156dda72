/*
 * The base of every benefit of a promotion. process gives one BenefitApply per item of the
 * benefit's set (the ticket's discountable items that its promotion's condition base takes), each
 * valued by the subclass's calculateProportionalAppliedValue and carrying the value of the
 * staggered step that holds, if any. A benefit with a limit has one balance key, its benefit
 * number and limit type, and is capped against that balance unless the ticket ignores limits.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration
import catalog.Item
import catalog.Ticket
import engine.promotion.ModularPromotion
import engine.response.BenefitApply
import helpers.TicketHelper

abstract class BenefitBase {
    String value
    String unit = ''
    String benefitType
    boolean isProrrateable = false
    String benefitNumber = ''
    /** Most applies kept by process, '-1' for no maximum */
    String max = '-1'
    boolean hasLimit = false
    boolean limitApplied = false
    String limitType
    /** The limit's maximum, for a balance the cache does not hold yet */
    String limit
    List<StaggeredStep> staggeredSteps = []
    ModularPromotion promotion

    abstract void calculateProportionalAppliedValue(BenefitApply benefitApply, Item item, double xpSubtotal, double xpSum, double xpConsecutive, Ticket t)

    Set<String> getLimitBalancesKeys() {
        return hasLimit ? [benefitNumber + '-' + limitType] as Set<String> : [] as Set<String>
    }

    boolean isHasCountTypeLimit() {
        return hasLimit && limitType in CacheDataManager.countTypeLimits
    }

    // Limited once a count-type balance has used all of its maximum.
    boolean isCountTypeLimited(Ticket t) {
        return limitBalancesKeys.any { String key ->
            LimitStatus status = t.limitBalances[key]
            status && status.limitType in CacheDataManager.countTypeLimits && status.currentValue >= status.maxValue
        }
    }

    List<Item> getBenefitSet(Ticket t) {
        return TicketHelper.conditionItems(t, promotion?.conditionBase?.assertConditionItem ?: { true })
    }

    protected BenefitApply newBenefitApply() {
        return new BenefitApply()
    }

    List<BenefitApply> process(Ticket t) {
        List<Item> set = getBenefitSet(t)
        double xpSum = TicketHelper.sumXprice(set)
        double xpConsecutive = 0
        Double staggeredValue = getTotalBenefitStaggered(t)
        List<BenefitApply> applies = []
        set.each { Item item ->
            BenefitApply apply = newBenefitApply()
            apply.with { seq = item.sequence; qty = item.qty; magnitude = item.magnitude; xprice = item.xprice; benefit = this }
            apply.staggeredValue = staggeredValue
            calculateProportionalAppliedValue(apply, item, item.xprice, xpSum, xpConsecutive, t)
            xpConsecutive += item.xprice
            calculateValueWithTaxes(item, apply)
            if (apply.performApply) applies << apply
        }
        return max == '-1' ? applies : applies.take(max.toInteger())
    }

    double getTotalBenefit(Ticket t) {
        return getTotalBenefitStaggered(t) ?: value.toDouble()
    }

    // A step counts the set's qty or magnitude by its unit, and its amount for any other unit.
    Double getTotalBenefitStaggered(Ticket t) {
        List<Item> set = getBenefitSet(t)
        return staggeredSteps.find { StaggeredStep step ->
            step.isOnRange(step.forEachUnit == StaggeredStep.APPLY_QTY ? TicketHelper.sumQty(set)
                    : step.forEachUnit == StaggeredStep.APPLY_MAGNITUDE ? TicketHelper.sumMagnitude(set) : TicketHelper.sumXprice(set))
        }?.applyValue
    }

    void checkPartialAccumulatedLimits(BenefitApply benefitApply, Ticket t) {
        if (t.hasToIgnoreLimits || !hasLimit) return
        CacheDataManager.prepareInfoLimitsByBenefit(this, t)
        CacheDataManager.verifyBenefitPartialLimited(benefitApply, limitBalancesKeys, this, t)
    }

    void calculateValueWithTaxes(Item item, BenefitApply benefitApply) {
        benefitApply.valueWithTaxes = Configuration.roundDecimal(benefitApply.value * (1 + (item?.tax ?: 0d) / 100))
    }

    Map responseArgs(Integer indexB, List<BenefitApply> benefitAppliedElements) {
        return [index: indexB, benefitType: benefitType, benefitNumber: benefitNumber,
                value: Configuration.format(benefitAppliedElements.sum(0d) { BenefitApply it -> it.value } as double)]
    }
}
