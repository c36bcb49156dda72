/*
 * Runs the child functions over a list of optional applies, then repeatedly picks each ticket's
 * best promotion until none gives a benefit. The first pass runs with limits ignored and full
 * payment forced; it records step promotion applies, and fillBenefitMaxMap turns them into
 * per-promotion quantity caps. In the loop, getMaxBenefitPromotion re-evaluates every remaining
 * promotion on the partly consumed ticket and returns a winner or two overlapping non-combos.
 * removeFromContext then consumes what the winner used, checkForMaxApply counts it toward the cap,
 * and addStepPromotionApply records it. Afterwards, limits and customer balances are checked,
 * benefits are merged per sequence, and ticket consume state is restored.
 */
package engine.evaluation

import cache.CacheDataManager
import cache.Configuration

import catalog.Coupon
import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase

import engine.benefit.CalculatedCouponApplicationBenefit
import engine.benefit.ContractPercentageDiscountBenefit
import engine.benefit.LimitStatus
import engine.benefit.NewPriceBenefit
import engine.benefit.RedeemWithOptionsBenefit
import engine.evaluation.maxDiscountCombined.TopBenefit
import engine.promotion.ModularPromotion
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply
import engine.response.RedeemWithOptionBenefitApply

import groovy.transform.CompileStatic
import groovy.transform.PackageScope
import groovy.transform.Synchronized
import groovy.util.logging.Log

/**
 * MaxDiscountCombined
 *
 * MDC - Evaluación de un ticket en forma combinada.
 */
@Log
@CompileStatic
class MaxDiscountCombined extends FunctionBase {

    /**
     * Keyed by promotion nro. max is the total benefited quantity the promotion reached in the
     * first pass, and actual is the quantity taken by the steps chosen so far. The map is cleared
     * and rebuilt on every evaluate call, which is synchronized, so two calls on one instance
     * never share it mid-run.
     */
    Map<String, TopBenefit> benefitMax = [:]

    static String v = "1.0.0.5"

    /**
     * Children run in the given order, and each one receives the list returned by the one before.
     */
    MaxDiscountCombined(FunctionBase... children) {
        super()
        this.children.addAll(children)
    }

    @Override
    @Synchronized
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        try {
            log.info("Evaluando con la v de MaxDiscountCombined Nro: " + v)

            // Any item with a negative qty, magnitude or unit price is made non-discountable
            // before any child runs. For example, a line with qty -1 is logged and kept out of the
            // whole evaluation.
            optionalApplies.each { oa ->
                oa.ticket.items.each { it ->
                    if (it.value.qty < 0 || it.value.magnitude < 0 || it.value.unitprice < 0) {
                        it.value.discountable = false
                        log.severe("el item secuencia ${it.value.sequence} tiene valores negativos, se excluye de evaluacion MDC")
                    }
                }
            }

            //Guardamos las promociones aplicadas por paso.
            optionalApplies.each { oa ->
                oa.saveStepPromotionApplies()
            }

            //necesitamos salvar los positive consume del ticket para luego restaurarlos.
            optionalApplies.each { oa ->
                oa.saveConsumeOriginalTicket()
            }

            //forzamos el total a pagar e ignoramos los limits.
            //los limits luego se van a verificar en checkForLimits dentro del apply para el Max Apply
            optionalApplies.each { oa ->
                oa.ticket.setHasToIgnoreLimits(true)
                oa.ticket.setForceTotalPayment(true)
                return true
            }

            // Before each child runs, its redeem-with-options benefits are flagged to remove empty
            // applies. optionalApplies is reassigned so the next child starts from this child's
            // output.
            children.each {
                prepareRedeemOptions(it)
                optionalApplies = it.evaluate(optionalApplies)
                return optionalApplies
            }

            //necesitamos limpiar los redeem options que fueron aplicados
            //con perdida durante la evaluacion inicial.
            cleanNegativeRedeemOptions(optionalApplies)
            // This runs after negative redeem options are removed, so the caps built from step
            // applies do not count those removed quantities.
            fillBenefitMaxMap(optionalApplies)

            //Seteamos en false el ForceTotalPayment
            optionalApplies.each { OptionalApply apply ->
                apply.ticket.setForceTotalPayment(false)
                // From here on, total payment is no longer forced and points are skipped. This
                // state holds for every re-evaluation done in the selection loop.
                apply.ticket.setSkipPointsInMdc(true)
                //Guardamos las promociones finales luego de la primera evaluación
                apply.saveStepPromotionAppliesInMaxDiscountAllApply()
            }

            Boolean canConsume = true

            // Each round asks every apply for its best promotion. If any apply gets one, the loop
            // runs another round, so it stops only when getMaxBenefitPromotion returns an empty
            // list for all applies.
            while (canConsume) {
                canConsume = false
                optionalApplies.each { OptionalApply apply ->
                    List<PromotionApply> maxPromotionApply = getMaxBenefitPromotion(apply)
                    //si son dos o más, eliminamos para poder seguir combinando.
                    if (maxPromotionApply != null && maxPromotionApply.size() > 0) {
                        canConsume = true
                        // A single winner is consumed from the ticket, added to its cap's actual
                        // quantity, and recorded as a step. No sequence trimming is needed here.
                        if (maxPromotionApply.size() == 1) {
                            removeFromContext(maxPromotionApply.get(0), apply.ticket)
                            checkForMaxApply(maxPromotionApply.get(0))
                            addStepPromotionApply(apply, maxPromotionApply.get(0))
                            // Returning from the each closure only ends work on this apply; the
                            // other applies are still handled in the same round.
                            return
                        }

                        // Two non-combo candidates are trimmed so that each shared sequence keeps
                        // only the larger benefit. For example, if p1 gives 10 on seq 3 and p2
                        // gives 8, seq 3 is dropped from p2. If p1 loses every element, it is
                        // removed and the second candidate moves to index 0.
                        compareSequencesAndExcludeMinDiscount(maxPromotionApply.get(0), maxPromotionApply.get(1))
                        if (maxPromotionApply.get(0).benefitAppliedElements.size() == 0) {
                            maxPromotionApply.remove(0)
                        }

                        if (maxPromotionApply.get(0).benefitAppliedElements.size() > 0) {
                            removeFromContext(maxPromotionApply.get(0), apply.ticket)
                            checkForMaxApply(maxPromotionApply.get(0))
                            addStepPromotionApply(apply, maxPromotionApply.get(0))

                            // If the chosen promotion reached a benefit limit, every promotion
                            // with the same name is dropped from maxDiscountAllApply, so later
                            // rounds never evaluate it again.
                            if (anyBenefitHasLimitApplied(maxPromotionApply.get(0).benefitAppliedElements)) {
                                apply.maxDiscountAllApply.removeAll {
                                    it.name == maxPromotionApply.get(0).promotionBase.name
                                }
                            }
                        }
                        return
                    }

                }
            }

            // Limits and customer balances are only enforced here, on the final promotion applies,
            // against the original ticket items.
            optionalApplies.each { oa ->
                checkForApplyInRedeemWithOptionsAndCheckLimits(oa)
            }
            // Benefit applies are merged per sequence before the step applies are combined.
            optionalApplies.each { oa ->
                groupBenefitApplyBySeq(oa)
            }

            optionalApplies.each { oa ->
                oa.combineStepPromotionApplies()
            }
            //restauramos los positiveConsume del ticket que habían sido modificados.
            optionalApplies.each { OptionalApply oa ->
                oa.restoreConsumeTicket()
            }

            return optionalApplies
        } catch (Exception ex) {
            // The error is logged and the same exception is rethrown, so callers still see the
            // failure.
            log.severe("MaxDiscountCombined.evaluate->${ex.getMessage()}")

            throw ex
        }
    }

    /**
     * Marca como aplicadas las opciones de canje de cada promoción aplicada
     * y verifica sus límites y los saldos del cliente.
     */
    @PackageScope
    final void checkForApplyInRedeemWithOptionsAndCheckLimits(OptionalApply oa) {
        // A fresh empty limit-balance map is set on the ticket, so the checks for this apply do
        // not start from balances left by the selection loop.
        oa.ticket.setLimitBalances([:])

        oa.promotionApplies.each { PromotionApply pa ->
            if (pa.isRedeemWithOptions) {

                // each ignores the closure's return value, so every redeem option not yet applied
                // on each benefit apply is marked applied, not just the first.
                pa.benefitAppliedElements.each { BenefitApply ba ->

                    ((RedeemWithOptionsBenefit) ba.benefit).redeemOptions.each { redeemOption ->
                        if (!redeemOption.value.isApply()) {
                            redeemOption.value.setApply(true)
                            return true
                        }
                    }

                }
            }

            // checkForLimits gets the original items, so any tax recalculation uses item values
            // from before steps consumed them.
            checkForLimits(pa, oa.ticket, oa.original.items)
            checkCustmerBalance(pa, oa.ticket)
        }
    }

    @PackageScope
    final void checkForMaxApply(PromotionApply maxPromotionApply) {
        // Only promotions with a cap are tracked. The sum is 0 when there are no benefit elements.
        // For example, actual 2 plus element quantities 1 and 1.5 gives a new actual of 4.5.
        if (benefitMax.containsKey(maxPromotionApply.promotionBase.nro)) {
            double benefitedQty = (maxPromotionApply.benefitAppliedElements.sum { BenefitApply ba -> ba.qty } ?: 0d) as double
            Double newActual = benefitMax[maxPromotionApply.promotionBase.nro].actual + benefitedQty
            benefitMax[maxPromotionApply.promotionBase.nro].setActual(newActual)
        }
    }

    /**
     * Quita de la promoción los beneficios limitados por cantidad y los que no se pueden aplicar,
     * recalculando los que quedan limitados parcialmente.
     */
    @PackageScope
    final void checkForLimits(PromotionApply promotionApply, Ticket ticket, Map<Integer, Item> items) {
        Set<BenefitApply> notApplyBenefits = []
        // Limits were ignored since the start of evaluate; from here on they are enforced on the
        // ticket.
        ticket.hasToIgnoreLimits = false

        // Count-type limits are checked once per benefit number, using the group's first apply. If
        // that benefit is limited, that apply is queued for removal.
        promotionApply.benefitAppliedElements.groupBy { it.benefit.benefitNumber }.each { entry ->
            BenefitApply itApply = entry.value.first()
            CacheDataManager.prepareInfoLimitsByBenefit(itApply.benefit, ticket)

            if (itApply.benefit.hasCountTypeLimit && itApply.benefit.isCountTypeLimited(ticket)) {
                notApplyBenefits.add(itApply)
                return
            }
        }

        promotionApply.benefitAppliedElements.each { BenefitApply benefitApply ->
            CacheDataManager.prepareInfoLimitsByBenefit(benefitApply.benefit, ticket)
            // For each non-count limit key found in the ticket's balances, the apply's value may
            // be reduced to fit a partial limit. When the value changes, its taxed value is
            // recalculated from the item at the apply's sequence.
            benefitApply.benefit.limitBalancesKeys.each { String key ->
                LimitStatus lsm = ticket.limitBalances.get(key)
                if (lsm == null)
                    return

                if (lsm.limitType in CacheDataManager.countTypeLimits)
                    return

                double val = benefitApply.getValue()
                CacheDataManager.verifyBenefitPartialLimited(benefitApply, [key] as Set, benefitApply.benefit, ticket)
                if (benefitApply.getValue() != val) {
                    benefitApply.benefit.calculateValueWithTaxes(items.get(benefitApply.seq), benefitApply)
                }
                return
            }

            // Applies that cannot be performed are queued for removal along with the count-limited
            // ones.
            if (!benefitApply.isPerformApply()) {
                notApplyBenefits.add(benefitApply)
            }
        }

        // Removal waits until both passes are done, so the lists are not changed while they are
        // being iterated.
        notApplyBenefits.each { promotionApply.benefitAppliedElements.remove(it) }
    }

    @PackageScope
    final void addStepPromotionApply(OptionalApply apply, PromotionApply maxPromotionApply) {
        // In compatibility mode each combo result becomes its own step. Otherwise, a combo is
        // merged into an existing step with the same nro, adding both its benefit and its
        // condition elements.
        if (maxPromotionApply.isCombo) {
            if (Configuration.isCompatibilityMode()){
                apply.stepPromotionApplies.add(maxPromotionApply)
            }else {
                PromotionApply promToSum = apply.stepPromotionApplies.find {
                    it.promotionBase.nro == maxPromotionApply.promotionBase.nro
                }
                if (promToSum) {
                    maxPromotionApply.benefitAppliedElements.each { BenefitApply ba ->
                        promToSum.benefitAppliedElements.add(ba)
                    }
                    maxPromotionApply.conditionAppliedElements.each { Ticket t ->
                        promToSum.conditionAppliedElements.add(t)
                    }
                } else {
                    apply.stepPromotionApplies.add(maxPromotionApply)
                }
            }
        } else {
            // A non-combo adds only its benefit elements to an existing step with the same nro, or
            // becomes a new step.
            PromotionApply promToSum = apply.stepPromotionApplies.find {
                it.promotionBase.nro == maxPromotionApply.promotionBase.nro
            }

            if (promToSum) {
                maxPromotionApply.benefitAppliedElements.each { BenefitApply ba ->
                    promToSum.benefitAppliedElements.add(ba)
                }
            } else {
                apply.stepPromotionApplies.add(maxPromotionApply)
            }
        }
    }

    /**
     * Esta función se va llamando iterativamente con todas las promociones cargadas en
     * el apply para ver las primeras dos con mayor descuento.
     * Se retornan las dos porque el objetivo es calcular combinadamente si alguna genera mas descuentos.
     *
     * Una vez finalizado el proceso, se trae la promoción con el descuento mas alto.
     */
    public List<PromotionApply> getMaxBenefitPromotion(OptionalApply apply) {
        PromotionApply maxPromotionApply = null
        List<PromotionApply> applies = new ArrayList<PromotionApply>()
        List<Integer> indexToRemove = new ArrayList<>()

        // Every promotion still in maxDiscountAllApply is re-evaluated against the current, partly
        // consumed ticket. Each one gets its own empty limit-balance map, so no promotion sees
        // balances from another.
        apply.getMaxDiscountAllApply().eachWithIndex { ModularPromotion it, Integer idx ->
            apply.ticket.setLimitBalances([:])

            PromotionApply pa = it.evaluate(apply)

            pa.setIsRedeemWithOptions()
            pa.removeItemsFromRedeemWithOptions(apply.ticket)

            if (pa == null || pa.benefitAppliedElements.size() <= 0) {

                // Promotions that no longer produce any benefit are collected for removal from
                // maxDiscountAllApply.
                indexToRemove.add(idx)
                return
            }

            // Promotions with no cap in benefitMax are always candidates.
            if (!benefitMax.containsKey(pa.getPromotionBase().nro)) {
                pa.setRelevance()
                applies.add(pa)
                return
            }

            // Only the first benefit element's qty is tested against the cap, and a qty of 0.00001
            // or less is rejected. For example, with max 3 and actual 2, a qty of 1 gives 3 and is
            // accepted, while a qty of 2 gives 4 and is rejected.
            double benefitedQty = pa.benefitAppliedElements[0].qty

            if (benefitedQty > 0.00001) {
                double newActual = benefitMax[pa.getPromotionBase().nro].actual + benefitedQty
                if (newActual <= benefitMax[pa.getPromotionBase().nro].max) {
                    pa.setRelevance()
                    applies.add(pa)
                }
            }
        }

        if (indexToRemove.size() > 0) {
            apply.getMaxDiscountAllApply().removeAll(indexToRemove)
        }

        // Candidates are ordered by descending relevance, so indexes 0 and 1 are the two most
        // relevant.
        applies = applies.sort { entry1, entry2 ->
            entry2.getRelevance() <=> entry1.getRelevance()
        }

        if (applies.size() > 0) {
            if (applies.size() == 1) {
                return applies
            }

            // When the top two tie on both relevance and total discount, a promotion without
            // redeem options beats one with them. Otherwise, the tied candidate with the highest
            // recovery value wins. The comparison is strict, so the earliest index wins a tie, and
            // index 0 stays if no recovery value is above 0.
            if ((applies[0].getRelevance() == applies[1].getRelevance()) && (applies[0].getTotalDiscount() == applies[1].getTotalDiscount())) {

                if (!applies[0].isRedeemWithOptions && applies[1].isRedeemWithOptions) {
                    return [applies[0]]
                }

                if (!applies[1].isRedeemWithOptions && applies[0].isRedeemWithOptions) {
                    return [applies[1]]
                }

                Integer maxIndex = 0
                Double maxRecoveryValue = 0.0d
                Double relevance = applies[0].getRelevance()
                Double totalDiscount = applies[0].getTotalDiscount()

                applies.eachWithIndex { PromotionApply pa, int index ->

                    if (pa.getRelevance() == relevance && pa.getTotalDiscount() == totalDiscount) {
                        double recoveryValue = pa.getRecoveryValue()
                        if (recoveryValue > maxRecoveryValue) {
                            maxIndex = index
                            maxRecoveryValue = recoveryValue
                        }
                    }
                }

                return [applies[maxIndex]]
            }

            applies = applies.sort { entry1, entry2 ->
                entry2.getRelevance() <=> entry1.getRelevance()
            }
            PromotionApply pa1 = applies[0]
            PromotionApply pa2 = applies[1]

            // The cloned ticket lets a non-combo be re-evaluated on a combo's condition items
            // without changing the live ticket.
            OptionalApply oa = new OptionalApply()
            oa.setTicket(apply.getTicket().cloneTicket())

            // Two non-combos are both returned, and evaluate settles their overlapping sequences.
            if (!pa1.isCombo && !pa2.isCombo) {
                return [pa1, pa2]
            } else {
                // pa1 is a combo, which also covers the case where both are combos. pa2 is
                // re-evaluated only on the items of pa1's first condition element. If pa1 does not
                // win, the clone taken before re-evaluation is returned, which is pa2's result on
                // the full ticket.
                if (pa1.isCombo) {
                    PromotionApply paClone = pa2.clone()
                    Map items = pa1.conditionAppliedElements[0].items

                    oa.ticket.setItems(items)

                    ModularPromotion mp = pa2.getPromotionBase()
                    pa2 = mp.evaluate(oa)
                    pa2.setIsCombo(false)

                    int maxDiscount = compare(pa1, pa2)
                    if (maxDiscount == 1) {
                        maxPromotionApply = pa1
                    } else {
                        maxPromotionApply = paClone
                    }
                } else if (!pa1.isCombo && pa2.isCombo) {
                    // pa2 is the combo, so pa1 is re-evaluated on pa2's condition items. If pa1
                    // wins, its clone, taken before re-evaluation, is returned.
                    PromotionApply paClone = pa1.clone()
                    PromotionApply pa1prev = pa1

                    Map items = pa2.conditionAppliedElements[0].items

                    oa.ticket.setItems(items)

                    ModularPromotion mp = pa1.getPromotionBase()
                    pa1 = mp.evaluate(oa)
                    pa1.setIsCombo(false)

                    // For a new-price benefit, if re-evaluation benefited fewer elements than
                    // before, the earlier result is compared instead.
                    if (pa1prev.benefitAppliedElements[0].benefit instanceof NewPriceBenefit) {
                        pa2.setIsCombo(false)
                        if (pa1.benefitAppliedElements.size() < pa1prev.benefitAppliedElements.size()) {
                            pa1 = pa1prev
                        }
                    }

                    int maxDiscount = compare(pa1, pa2)
                    if (maxDiscount == 1) {
                        maxPromotionApply = paClone
                    } else {
                        maxPromotionApply = pa2
                    }
                }

                log.info(maxPromotionApply.promotionBase.name)
            }
        }

        // An empty list tells evaluate that this apply has no more promotions to choose.
        return maxPromotionApply ? [maxPromotionApply] : [] as List<PromotionApply>
    }


    /**
     * Total discounts are recomputed first: combos use the benefit group of their first condition
     * element, and others use ''. The method returns 2 when p2 has the larger discount, or an
     * equal discount with a higher recovery value; otherwise it returns 1. For example, totals 10
     * and 10 with recovery values 5 and 7 return 2.
     */
    public int compare(PromotionApply p1, PromotionApply p2) {
        if (p1.isIsCombo())
            p1.sumTotalDiscount(p1.conditionAppliedElements[0].benefitGroup)
        else
            p1.sumTotalDiscount('')

        if (p2.isIsCombo())
            p2.sumTotalDiscount(p2.conditionAppliedElements[0].benefitGroup)
        else
            p2.sumTotalDiscount('')

        if (p1.getTotalDiscount() < p2.getTotalDiscount())
            return 2
        else
        if ((p1.getTotalDiscount() == p2.getTotalDiscount()))
            if (p1.getRecoveryValue() < p2.getRecoveryValue())
                return 2
            else
                return 1
        else
            return 1
    }

    /**
     * Elimina o consume del ticket lo que benefició la promoción elegida
     */
    protected void removeFromContext(PromotionApply pa, Ticket ticket) {
        // A combo is not removed item by item. The ticket consumes the first condition element,
        // and the promotion keeps only the conditions and benefits of that element's benefit
        // group, so one combo instance is chosen per step.
        if (pa.promotionBase instanceof ModularPromotion && pa.promotionBase.hasCombo) {
            if (pa.conditionAppliedElements.size() > 0) {

                Ticket firstConditionAppliedElement = pa.conditionAppliedElements[0]

                String benefitGroup = firstConditionAppliedElement.getBenefitGroup()
                ticket.consume(firstConditionAppliedElement)

                pa.setConditionAppliedElements(pa.conditionAppliedElements.findAll { it.benefitGroup == benefitGroup })
                pa.setBenefitAppliedElements(pa.benefitAppliedElements.findAll { it.group == benefitGroup })

                //si la pr es un combo no hay que eliminar los items del ticket si no que "consumir" el último combo aplicado.
            }
        } else {
            //Ordenamos de mayor a menor valor de beneficio.
            pa.setBenefitAppliedElements(pa.benefitAppliedElements.sort { e1, e2 -> e2.value <=> e1.value })

            if (pa.promotionBase instanceof ModularPromotion) {

                Boolean hasBaseAmountOrQtyAsSimpleCondition = pa.promotionBase.hasBaseAmountOrQtyAsSimpleConditionClosure.call()
                Boolean hasExternalAmount = false

                if (pa.benefitAppliedElements[0].benefit instanceof NewPriceBenefit && ((NewPriceBenefit) pa.benefitAppliedElements[0].benefit).isExternalAmount()) {
                    hasExternalAmount = true
                }
                boolean hasLimits = pa.benefitAppliedElements[0].benefit.hasLimit
                boolean hasUnionAppliedElements = false
                ModularPromotion mp=pa?.promotionBase
                if(mp && mp.getHasUnionBenefitAppliedElementClosure()) {
                    hasUnionAppliedElements = mp?.getHasUnionBenefitAppliedElementClosure()?.call()
                }

                // With no base amount or qty simple condition, max '-1', no external amount, no
                // limits and no union of applied elements, only the largest benefit apply is kept,
                // so the step takes one benefit.
                if (!hasBaseAmountOrQtyAsSimpleCondition && pa.benefitAppliedElements[0].benefit.max == '-1' && !hasExternalAmount && !hasLimits && !hasUnionAppliedElements)
                    pa.setBenefitAppliedElements([pa.benefitAppliedElements[0]])

                // mapCoupon tracks what is left of each coupon by id, starting from its amount.
                // Each benefit value is taken from both the map and the ticket coupon. For
                // example, a coupon of 50 with values 30 then 25 leaves 20 after the first; the
                // second, 25, is over 20, so its value becomes 0 and the coupon is removed.
                if (pa.benefitAppliedElements[0].benefit instanceof CalculatedCouponApplicationBenefit) {
                    LinkedHashMap<String, Double> mapCoupon = new LinkedHashMap()
                    List couponsToRemove = new ArrayList()

                    pa.benefitAppliedElements.each { BenefitApply ba ->
                        CalculatedCouponApplicationBenefit cp = ba.benefit as CalculatedCouponApplicationBenefit

                        cp.usedCoupons.each { Coupon usedCoupon ->
                            if (mapCoupon[usedCoupon.id] == null)
                                mapCoupon[usedCoupon.id] = usedCoupon.amount

                            if (mapCoupon[usedCoupon.id] >= ba.value) {
                                mapCoupon[usedCoupon.id] -= ba.value
                                ticket.coupons[usedCoupon.sequence].amount -= ba.value
                            } else {
                                ba.value = 0
                                couponsToRemove.add(usedCoupon.sequence)
                            }
                        }
                    }

                    couponsToRemove.each { ticket.coupons.remove(it) }
                }
            }

            // Each benefited item's xprice is reduced by the benefit's xprice, and the item is
            // removed once the benefit covers all of it. For example, an item at 100 with a
            // benefit of 40 drops to 60; with a benefit of 100 it is removed.
            pa.benefitAppliedElements.each {
                Item item = ticket.items[it.seq]

                if (item != null) {
                    if (it.xprice < item.xprice)
                        item.setNumericValue(ItemBase.XPRICE, (item.xprice - it.xprice))
                    else
                        ticket.items.remove(item.sequence)
                }
            }
        }
    }

    /**
     * Este método llena el mapa auxiliar con el qty límite de cada promoción. No puede ser nunca superado.
     */
    protected void fillBenefitMaxMap(List<OptionalApply> optionalApplies) {

        // Caps are rebuilt from the first-pass step applies on every call. putIfAbsent keeps the
        // first step seen for each nro across all applies. Steps with no benefit elements sum to
        // null and get no cap.
        benefitMax.clear()

        optionalApplies.each { OptionalApply apply ->
            apply.stepPromotionApplies.each { PromotionApply pa ->
                def benefitedItemsQty = pa.benefitAppliedElements.sum { BenefitApply ba -> ba.qty }

                if (benefitedItemsQty != null) {
                    String nro = pa.promotionBase.getNro()
                    TopBenefit benefit = new TopBenefit()
                    benefit.setActual(0d)
                    benefit.setMax(benefitedItemsQty as Double)

                    benefitMax.putIfAbsent(nro, benefit)
                    return
                }
            }
        }
    }

    /**
     * Para cada secuencia beneficiada por ambas promociones deja solo el beneficio de mayor valor;
     * a igual valor se queda la promoción con mayor recovery value.
     */
    protected void compareSequencesAndExcludeMinDiscount(PromotionApply p1, PromotionApply p2) {
        // Each map goes from sequence to benefit value; if one promotion benefits the same
        // sequence twice, the later value replaces the earlier one.
        LinkedHashMap<Integer, Double> seqP1 = [:]
        LinkedHashMap<Integer, Double> seqP2 = [:]

        p1.benefitAppliedElements.each { BenefitApply ba -> seqP1.put(ba.seq, p1.getBenefitValue(ba, '')) }
        p2.benefitAppliedElements.each { BenefitApply ba -> seqP2.put(ba.seq, p2.getBenefitValue(ba, '')) }

        List<Integer> seqToDeleteInP1 = []
        List<Integer> seqToDeleteInP2 = []

        Double p1RecoveryValue = p1.getRecoveryValue()
        Double p2RecoveryValue = p2.getRecoveryValue()

        seqP1.each { Map.Entry<Integer, Double> entry ->
            if (seqP2.containsKey(entry.key)) {
                // Only sequences present in both promotions are compared. The lower value loses
                // that sequence. On equal values, p2 keeps it only when p1's recovery value is not
                // greater.
                if (entry.value > seqP2[entry.key]) {
                    seqToDeleteInP2.add(entry.key)
                } else {
                    if (entry.value == seqP2[entry.key]) {
                        if (p1RecoveryValue > p2RecoveryValue) {
                            seqToDeleteInP2.add(entry.key)
                        } else {
                            seqToDeleteInP1.add(entry.key)
                        }
                    } else {
                        seqToDeleteInP1.add(entry.key)
                    }
                }
            }
        }

        if (seqToDeleteInP1.size() > 0) {
            p1.benefitAppliedElements.removeIf { ba ->
                seqToDeleteInP1.contains(ba.seq)
            }
        }

        if (seqToDeleteInP2.size() > 0) {
            p2.benefitAppliedElements.removeIf { ba ->
                seqToDeleteInP2.contains(ba.seq)
            }
        }
    }

    /**
     * Applies are grouped under the key "seq_staggeredValue". The map is shared across all benefit
     * numbers of a promotion, so applies from different benefit numbers on the same key are merged
     * too. For example, two applies on seq 5 with stagger 0 and values 3 and 2 become one apply
     * with value 5.
     */
    public void groupBenefitApplyBySeq(OptionalApply oa) {

        List<PromotionApply> promotionApplies = oa.getPromotionApplies()
        if (promotionApplies != null) {
            promotionApplies.each { PromotionApply pa ->
                Boolean mustToDelete = false
                LinkedHashMap<String, BenefitApply> benefitBySeq = [:]

                Map<String, List<BenefitApply>> map = pa.getBenefitAppliedElements()?.groupBy { it.benefit.benefitNumber }
                if (map) {

                    map.each { entry ->
                        List<BenefitApply> benefitApplies = entry.getValue()
                        BenefitApply benefitApply = null

                        Iterator it = benefitApplies.iterator()

                        while (it.hasNext()) {
                            benefitApply = it.next()
                            String key = "${benefitApply.getSeq()}_${benefitApply.staggeredValue}"
                            if (benefitBySeq.containsKey(key)) {
                                BenefitApply actualBenefitApply = benefitBySeq.get(key)

                                //Actualizo los valores en la promoción actual sumando los valores de los items complementado
                                actualBenefitApply.setXprice((actualBenefitApply.getXprice() + benefitApply.getXprice()))
                                // xprice, value, valueWithTaxes, qty, magnitude and points are all
                                // summed into the first apply kept for the key.
                                actualBenefitApply.setValue((actualBenefitApply.getValue() + benefitApply.getValue()))
                                actualBenefitApply.setValueWithTaxes((actualBenefitApply.getValueWithTaxes() + benefitApply.getValueWithTaxes()))
                                actualBenefitApply.setQty((actualBenefitApply.getQty() + benefitApply.getQty()))
                                actualBenefitApply.setMagnitude((actualBenefitApply.getMagnitude() + benefitApply.getMagnitude()))
                                actualBenefitApply.setPoints((actualBenefitApply.getPoints() + benefitApply.getPoints()))

                                benefitBySeq.put(key, actualBenefitApply)

                                mustToDelete = true
                            } else {
                                benefitBySeq.put(key, benefitApply)
                            }
                        }
                    }
                }

                // The benefit list is replaced only when a merge happened, so promotions without
                // duplicates keep their original list and order.
                if (mustToDelete) {
                    pa.setBenefitAppliedElements(benefitBySeq.values().toList())
                }
            }
        }
    }

    /**
     * validate if a list of BenefitApplyElements has benefitApplies with Benefit.Limit Applied
     */
    public boolean anyBenefitHasLimitApplied(List<BenefitApply> benefitAppliedElements) {
        // Returns false for an empty list.
        return benefitAppliedElements.any {
            it.getBenefit().isHasLimit() && it.getBenefit().isLimitApplied()
        }
    }

    /**
     * Marks the redeem-with-options benefits of a simple promotion so that empty applies are removed.
     */
    public Object prepareRedeemOptions(FunctionBase function){
        // Only Simple functions are changed. The method returns the benefits list for them and
        // null otherwise, and every redeem-with-options benefit gets flagged, since each ignores
        // the closure's return.
        if(function instanceof Simple)
            return function.getPromotion().benefits.each{ benefit ->
                if(benefit instanceof RedeemWithOptionsBenefit){
                    benefit.setRemoveEmptyApply(true)
                    return true
                }
            }
    }

    /**
     * when MDC found a promotion globally with negative applies we need
     * clean for not to include in MDC all promotions search.
     */
    public void cleanNegativeRedeemOptions(List<OptionalApply> optionalApplies){
        // In every step apply, each redeem-with-options benefit apply with a negative value is
        // removed, so it never becomes a candidate in the selection loop.
        optionalApplies.each{ oa->
            oa.stepPromotionApplies.each{ sp->
                List negativeRedeem = new ArrayList()
                sp.benefitAppliedElements.each{baElement->
                    if(baElement.benefit instanceof RedeemWithOptionsBenefit && baElement.getValue() < 0)
                        negativeRedeem.add(baElement)
                }
                if(negativeRedeem.size() > 0)
                    sp.benefitAppliedElements.removeAll(negativeRedeem)
            }
        }
    }

    /**
     * Procesa los saldos de contrato y los puntos del cliente; quita los canjes cuyos puntos no se pudieron actualizar.
     */
    @PackageScope
    final void checkCustmerBalance(PromotionApply promotionApply, Ticket ticket) {
        // Contract percentage benefits update balances one apply at a time. Redeem applies whose
        // customer points could not be updated are removed after the loop, which leaves the list
        // unchanged while it is being iterated.
        List toRemove = []
        promotionApply.benefitAppliedElements.each { BenefitApply it ->
            if (it.benefit instanceof ContractPercentageDiscountBenefit)
                ((ContractPercentageDiscountBenefit) it.benefit).processBalances([it], ticket)

            if(it.benefit  instanceof RedeemWithOptionsBenefit){
                RedeemWithOptionBenefitApply redeemWithOptionBenefitApply=it as RedeemWithOptionBenefitApply
                boolean updated=((RedeemWithOptionsBenefit) it.benefit).updateCustomerPoints(redeemWithOptionBenefitApply,ticket)
                if(!updated)
                    toRemove.add(it)
            }
        }

        if(toRemove.size() > 0)
            promotionApply.benefitAppliedElements.removeAll(toRemove)
    }
}
