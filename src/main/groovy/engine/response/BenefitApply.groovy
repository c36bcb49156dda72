/*
 * What one benefit gives one ticket item: the item's sequence, qty, magnitude and the xprice that
 * it consumes, the discount value with and without taxes, points spent, the combo group, the
 * staggered value used and whether it is to be applied.
 */
package engine.response

import engine.benefit.BenefitBase
import groovy.transform.ToString

@ToString(includeNames = true, excludes = 'benefit')
class BenefitApply {
    Integer seq
    Double qty = 0d
    Double magnitude = 0d
    Double value = 0d
    Double valueWithTaxes = 0d
    Double xprice = 0d
    Double points = 0d
    String group
    Double staggeredValue
    BenefitBase benefit
    boolean performApply = true
}
