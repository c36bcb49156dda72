/*
 * The price list's tiers by item code (qty2/unitprice2, qty3/unitprice3), read from the resource
 * prices.csv (code;qty2;unitprice2;qty3;unitprice3), and put on a ticket's items.
 */
package prices

import catalog.Item
import catalog.Ticket

@Singleton
class PriceListManager {
    static final List<String> TIERS = ['qty2', 'unitprice2', 'qty3', 'unitprice3']
    Map<String, Map<String, Double>> priceList = PriceListManager.getResource('/prices.csv').readLines()
            .findAll { it && !it.startsWith('#') }*.split(';').collectEntries { String[] row ->
                [row[0], [TIERS, row[1..4]*.toDouble()].transpose().collectEntries()] }

    // With overwrite, the list's tiers replace the item's; otherwise only tiers still 0 are filled.
    void fillPriceListTicket(Ticket ticket, boolean overwrite) {
        ticket.items.values().each { Item item ->
            priceList[item.code]?.each { String tier, Double value ->
                if (overwrite || !item.getProperty(tier)) item.setNumericValue(tier, value)
            }
        }
    }
}
