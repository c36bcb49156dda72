/*
 * Loads into a ticket the limit balances of its map's limited benefits, those with a benefit
 * number. RequestInterpreter runs it on its own thread, or on the caller's in sync mode.
 */
package transactions

import cache.CacheDataManager
import catalog.Ticket
import engine.benefit.BenefitBase
import maps.MapBase

class ProcessorAsyncBlackList implements Runnable {
    Ticket ticket

    void run() {
        MapBase map = ticket.mapVersion ? CacheDataManager.maps[ticket.keyMap] : CacheDataManager.getActive(ticket.keyMap)
        map?.promotions*.benefits?.flatten()?.findAll { BenefitBase b -> b.hasLimit && b.benefitNumber }?.each { BenefitBase b ->
            CacheDataManager.prepareInfoLimitsByBenefit(b, ticket)
        }
    }
}
