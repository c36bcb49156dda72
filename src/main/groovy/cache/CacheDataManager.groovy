/*
 * The engine's in-memory cache: tickets by key, the redeemed items of each ticket, the loaded
 * promotion maps and the limit balances known for each limit key. It also fills a ticket's limit
 * balances for a benefit and caps a benefit apply against them.
 */
package cache

import catalog.Ticket
import engine.benefit.BenefitBase
import engine.benefit.LimitStatus
import engine.benefit.StaggeredStep
import engine.response.BenefitApply
import helpers.DateHelper
import maps.MapBase
import redeem.CatalogRedeemList

class CacheDataManager {
    static final String LIMITTYPE_CODE_AMOUNT_MONEY = 'money'
    static final String LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED = 'benefited-qty'
    static final String LIMITTYPE_CODE_USES = 'uses'
    /** Limit types counted in uses, not in amounts */
    static List<String> countTypeLimits = [LIMITTYPE_CODE_USES]

    static Map<String, Ticket> tickets = [:]
    static Map<String, CatalogRedeemList> catalogRedeemBuffer = [:]
    static Map<String, MapBase> maps = [:]
    /** Balances by limit key, as the last fetch left them */
    static Map<String, LimitStatus> limitBalances = [:]

    // The ticket is looked up by the request's key-ticket; initTck always starts a new one.
    static Ticket getTicket(Map<String, String> values, boolean initTck) {
        String key = values['key-ticket']
        Ticket ticket = initTck ? null : tickets[key]
        return ticket ?: new Ticket(keyTicket: key, keyMap: values['key-map'])
    }

    static void saveTicket(String key, Ticket ticket) {
        tickets[key] = ticket
    }

    static MapBase getActive(String key) {
        MapBase map = maps[key]
        return map && DateHelper.isTodayBetween(map.startDate, map.endDate) ? map : null
    }

    // A balance already on the ticket is kept, so what earlier applies used stays counted.
    static void prepareInfoLimitsByBenefit(BenefitBase benefit, Ticket ticket) {
        benefit.limitBalancesKeys.each { String key ->
            LimitStatus own = limitBalances[key]
            ticket.limitBalances.putIfAbsent(key, new LimitStatus(limitType: benefit.limitType,
                    currentValue: own ? own.currentValue : 0d, maxValue: own ? own.maxValue : benefit.limit as Double))
        }
    }

    static void verifyBenefitPartialLimited(BenefitApply apply, Set<String> keys, BenefitBase benefit, Ticket ticket) {
        double value = StaggeredStep.adjustValueIfLimited(apply.value, keys, ticket)
        if (value != apply.value) {
            benefit.limitApplied = true
            apply.value = value
            apply.performApply = value > 0
        }
        keys.each { String key ->
            LimitStatus status = ticket.limitBalances[key]
            if (status && !(status.limitType in countTypeLimits)) status.currentValue += value
        }
    }
}
