/*
 * A point-of-sale request becomes an Operation on the cached ticket: elements added and voided
 * over two requests, the status fallback, what init-tck does, and an empty message.
 */
package engine.interpreter

import cache.CacheDataManager
import cache.Configuration
import catalog.Ticket
import engine.benefit.LimitStatus
import engine.benefit.NewPriceBenefit
import engine.operation.Operation
import engine.promotion.ModularPromotion
import maps.MapBase
import org.junit.Before
import org.junit.Test
import redeem.CatalogRedeemList

class RequestInterpreterTest {
    RequestInterpreter interpreter = new RequestInterpreter()

    @Before
    void setUp() {
        EngineTestHelper.reset()
    }

    @Test
    void twoRequestsWorkOnTheCachedTicket() {
        // The first request carries init-tck and the key map. The second names only key-ticket, so
        // it has to find the first request's ticket in the cache.
        Operation first = interpreter.interpret('''<request key-ticket="T1" key-map="m" init-tck="true">
            <item-add seq="1" code="A" qty="3" unitprice="10"/><item-add seq="2" code="C" magnitude="1.5" unitprice="4"/>
            <coupon-add seq="3" id="K" amount="5"/></request>''')
        // B comes with its own xprice of 1.5, which is kept in place of qty × unitprice = 2.
        Operation second = interpreter.interpret('<request key-ticket="T1"><item-void seq="1"/><item-add seq="4" code="B" qty="1" unitprice="2" xprice="1.5"/></request>')

        Ticket cached = CacheDataManager.tickets['T1']
        assert second.ticket.is(cached) && first.ticket.is(cached)
        assert cached.keyMap == 'm'
        // Seq 1 was voided. C's xprice comes from its magnitude, 1.5 × 4 = 6.
        assert cached.items.collectEntries { k, v -> [k, v.xprice] } == [2: 6d, 4: 1.5d]
        assert cached.coupons[3].id == 'K' && cached.coupons[3].amount == 5d
    }

    @Test
    void statusFallsBackToSaleAndIsLowercased() {
        // With no status attribute the status is sale, and Return comes back in lower case.
        assert interpreter.interpret('<request key-ticket="T1"/>').status == 'sale'
        assert interpreter.interpret('<request key-ticket="T1" status="Return"/>').status == 'return'
    }

    @Test
    void initTckFillsPriceTiersAndClearsRedeemedItems() {
        CacheDataManager.catalogRedeemBuffer['T1'] = new CatalogRedeemList(items: [1: 20d])
        Ticket t = interpreter.interpret('<request key-ticket="T1" init-tck="true"><item-add seq="1" code="A" qty="1" unitprice="10"/></request>').ticket
        // The tiers for code A come from the prices.csv resource. The ticket's redeem buffer entry
        // is emptied, so earlier redemptions do not carry over.
        assert [t.items[1].qty2, t.items[1].unitprice2, t.items[1].qty3, t.items[1].unitprice3] == [2d, 9d, 4d, 8d]
        assert CacheDataManager.catalogRedeemBuffer['T1'].items.isEmpty()

        // With prices disabled, init-tck leaves the tiers at 0.
        Configuration.isPricesDisabled = true
        t = interpreter.interpret('<request key-ticket="T2" init-tck="true"><item-add seq="1" code="A" qty="1" unitprice="10"/></request>').ticket
        assert t.items[1].qty2 == 0d
    }

    @Test
    void initTckLoadsLimitBalancesInSyncMode() {
        // Sync mode runs the limit load on the calling thread, so the balances are in place when
        // interpret returns.
        Configuration.fetchLimitsSync = true
        CacheDataManager.maps['m'] = new MapBase(promotions: [new ModularPromotion(benefits: [
                new NewPriceBenefit(newprice: '5', hasLimit: true, benefitNumber: '7', limitType: 'money', limit: '50')])])
        CacheDataManager.limitBalances['7-money'] = new LimitStatus(limitType: 'money', currentValue: 20d, maxValue: 50d)
        // Because map-version is given, the map is taken straight from CacheDataManager.maps under
        // key m rather than through getActive. Its benefit has a limit and number 7, so the
        // 7-money balance is loaded onto the ticket.
        Ticket t = interpreter.interpret('<request key-ticket="T1" key-map="m" map-version="1" init-tck="true"/>').ticket
        assert t.limitBalances['7-money'].currentValue == 20d && t.limitBalances['7-money'].maxValue == 50d
    }

    @Test
    void emptyMessageGivesNull() {
        // An empty message gives no Operation at all.
        assert interpreter.interpret('') == null
    }
}
