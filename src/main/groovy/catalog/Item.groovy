/*
 * A line of the ticket: its sequence and code, quantity or magnitude (weight), unit price and
 * extended price (xprice), the price list's tiers 2 and 3, a tax rate in percent and whether
 * promotions may discount it.
 */
package catalog

import cache.Configuration
import catalog.base.ItemBase

class Item extends ItemBase {
    Integer sequence
    String code
    Double qty = 0d
    Double magnitude = 0d
    Double unitprice = 0d
    Double xprice
    Double qty2 = 0d
    Double unitprice2 = 0d
    Double qty3 = 0d
    Double unitprice3 = 0d
    Double tax = 0d
    boolean discountable = true

    // Without xprice, the unit price times the magnitude, or the qty for items sold by unit.
    @Override
    void afterLoadValues() {
        if (xprice == null) setNumericValue(XPRICE, Configuration.roundDecimal(unitprice * (magnitude ?: qty)))
    }
}
