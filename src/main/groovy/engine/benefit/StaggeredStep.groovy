/*
 * Describes one tier of a staggered benefit, an inclusive min–max band with a value to apply, and
 * caps a benefit value against the ticket's limit balances. adjustValueIfLimited walks the given
 * keys and looks up each LimitStatus on the ticket. It skips count-type limits and passes the
 * running value through calculateLimit, so each applicable limit can reduce the result of the one
 * before.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration
import catalog.Ticket
import groovy.transform.ToString

@ToString // the static APPLY_ names are never part of it
class StaggeredStep implements Serializable {
    static String APPLY_TO_ALL = "na"
    static String APPLY_QTY = "qty"
    static String APPLY_MAGNITUDE = "magnitude"

    String nro
    String forEachUnit = "qty"
    Double min
    Double max
    Double applyValue

    Map<String, String> toMap() {
        return [
                "id"   : nro,
                "min"  : min.toString(),
                "max"  : max.toString(),
                "value": applyValue.toString(),
                "unit" : forEachUnit
        ]
    }

    /**
     * Both bounds are inclusive, so a value equal to min or max is in range.
     */
    boolean isOnRange(double value) {
        return value >= min && value <= max
    }

    static double adjustValueIfLimited(double benefitValue, Set<String> lstatKeys, Ticket ticket) {
        Double toApplyValue = benefitValue
        lstatKeys.each { String key ->
            final LimitStatus lsm = ticket.limitBalances.get(key)
            if (lsm != null) {
                // Returning from the each closure only ends this iteration, so count-type limits
                // are skipped and the loop goes on.
                if (lsm.limitType in CacheDataManager.countTypeLimits) return null /*Continue*/
                toApplyValue = calculateLimit(lsm, toApplyValue)
            }
        }
        return toApplyValue
    }

    // Caps the value by the remaining limit for money and benefited-quantity limits
    static double calculateLimit(LimitStatus lsm, double value) {
        double toApplyValue = value
        if (lsm.limitType in [
                CacheDataManager.LIMITTYPE_CODE_AMOUNT_MONEY,
                CacheDataManager.LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED
        ]) {
            if (Configuration.useExactLimitValue) {
                final double totalValue = lsm.currentValue + toApplyValue
                if (totalValue > lsm.maxValue) {
                    // Example: current 80, max 100 and value 30 give a total of 110, so 20 is
                    // applied. A limit already spent applies 0.
                    final double remainingValue = lsm.maxValue - lsm.currentValue
                    toApplyValue = remainingValue <= 0 ? 0 : remainingValue
                }
            } else {
                final double totalValue = lsm.currentValue + toApplyValue
                if (totalValue > lsm.maxValue) {
                    // In the same example with exact values turned off, nothing (0) is applied
                    // once the total would pass the maximum.
                    toApplyValue = 0
                }
            }
        }
        return toApplyValue
    }
}
