/*
 * Computes a "new price" benefit: the discount that lowers matched items to a target price held in
 * valueNum. process first stores the whole-set discount in totalBenefit, then hands off to the
 * base class process. The instance override of calculateProportionalAppliedValue passes the
 * staggered value, or valueNum, to the static version, which sets each item's share of the
 * discount. When externalAmount is set, the target price comes from the item's tiered unit prices
 * instead.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import groovy.util.logging.Log

import org.apache.commons.lang.StringUtils

@Log
class NewPriceBenefit extends MonetaryBenefitBase{
    Double valueNum
    Double totalBenefit
    
    boolean externalAmount=false
    NewPriceBenefit() {
        this.isProrrateable=true
        this.benefitType='NewPrice'
    }

    /**
     * The string is kept as the value and also parsed, so a non-numeric string fails here with a
     * NumberFormatException.
     */
    void setNewprice (String np){
        setValue(np)
        valueNum=getValue().toDouble()
    }
        
    @Override
    List<BenefitApply> process(Ticket t){
        totalBenefit = calculateDiscountValue(t)
        return super.process(t)
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitApply, Item item, double xpSubtotal,  double xpSum, double xpConsecutive, Ticket t){
        calculateProportionalAppliedValue(benefitApply, item, unit, benefitApply.staggeredValue?:valueNum, xpSubtotal, xpSum, xpConsecutive, this, t)
    }

    static void calculateProportionalAppliedValue(BenefitApply benefitApply, Item item, String unit, Double valueNum, double xpSubtotal,  double xpSum, double xpConsecutive, BenefitBase benefitBase, Ticket t){
        try {
            if(benefitBase instanceof NewPriceBenefit && benefitBase.externalAmount){

                if(StringUtils.isEmpty(unit))
                    unit = item.magnitude==0 ? "qty" : "magnitude"

                //General Price
                def tmpUnitPrice = item.magnitude ==0 ? xpSubtotal/item.qty : xpSubtotal/item.magnitude

                //Price per total
                def totalItemQty = calculateTotalItemQty(benefitBase.getBenefitSet(t), item)
                // Tier 3 is tried before tier 2. For example, with qty3=10, unitprice3=8, a
                // current unit price of 10 and 12 units in the set, the target becomes 8. If
                // neither tier qualifies, the benefit is marked as not applied and no value is
                // set.
                if( !(totalItemQty<item.qty3) && item.unitprice3<tmpUnitPrice && item.qty3>0 && item.unitprice3>0)
                    valueNum = item.unitprice3
                else if(!(totalItemQty<item.qty2) && item.unitprice2<tmpUnitPrice && item.qty2>0 && item.unitprice2>0)
                    valueNum = item.unitprice2
                else{
                    benefitApply.setPerformApply(false)
                    return
                }
            }

            if(unit == "qty"){
                def unitXPrice = xpSubtotal/item.qty
                // For example, with a subtotal of 30, qty 3 and a target of 8, the unit price is
                // 10, so the discount is (10-8)*3=6.
                benefitApply.setValue((unitXPrice-valueNum)*item.qty) //Aqui tiene que quedar el total de lo que se debe descontar (no habria que dividir por nuevo precio)

            }else if(unit == "magnitude"){
                def unitXPrice = xpSubtotal/item.magnitude
                benefitApply.setValue((unitXPrice-valueNum)*item.magnitude) //Aqui tiene que quedar el total de lo que se debe descontar (no habria que dividir por nuevo precio)
            }else{
                // The rounded cumulative amount minus the rounded previous amount keeps the shares
                // of consecutive items summing to the rounded total.
                benefitApply.setValue(Configuration.roundDecimal((xpSubtotal+xpConsecutive)*((1-(valueNum/xpSum)))) - Configuration.roundDecimal((xpConsecutive)*((1-(valueNum/xpSum))))   )
            }

            benefitBase.checkPartialAccumulatedLimits(benefitApply,t)

        } catch (Exception e) {
            log.severe("NewPriceBenefit.calculateProportionalAppliedValue: ${e.getMessage()}")
            throw e
        }
    }

    @Override
    double getTotalBenefit(Ticket t){
        // A staggered total of null or zero falls back to valueNum.
        return getTotalBenefitStaggered(t)?: valueNum
    }

    @Override
    Map responseArgs(Integer indexB, List<BenefitApply> benefitAppliedElements){
        def args=super.responseArgs(indexB, benefitAppliedElements)
        args.put("newPrice",Configuration.format(getValue().toDouble()))
        if(unit!="")
            args.put("unit",unit)
        args
    }

    protected double calculateDiscountValue(Ticket t) {
        Double itemAmount = getBenefitSet(t).sum(0,{ Item it -> it.xprice }) as Double
        // For example, items totalling 50 with a target of 30 give 20. A target at or above the
        // total gives no discount.
        return (valueNum < itemAmount ? itemAmount - valueNum : 0) as Double
    }

    static double calculateTotalItemQty(Collection<Item> itemList, Item item) {
        // This sums the qty of all set items sharing this item's code. With no match or a null
        // list, the item's own qty is returned.
        Map res = itemList?.findAll {it.code ==item.code}?.groupBy { it.code }?.collectEntries { key, val -> [key, val.sum{ it.qty } as Double]}

        if(!res || res.size()==0)
            return item.qty

        return res[item.code]
    }
}
