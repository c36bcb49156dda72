/*
 * NewPriceBenefit computes its applies: by qty, by magnitude and with no unit, from the item's
 * price tiers with externalAmount, and capped by its limit unless the ticket ignores limits.
 */
package engine.benefit

import cache.CacheDataManager
import catalog.Ticket
import org.junit.Before
import org.junit.Test

class NewPriceBenefitTest {

    @Before
    void setUp() {
        EngineTestHelper.reset()
    }

    static Map<Integer, Double> values(NewPriceBenefit benefit, Ticket t) {
        // Keys each apply by its item sequence, so an item with no apply is missing from the map
        // rather than 0.
        return benefit.process(t).collectEntries { [it.seq, it.value] }
    }

    @Test
    void newPriceGivesOneApplyPerItem() {
        NewPriceBenefit benefit = new NewPriceBenefit(newprice: '8', unit: 'qty')
        Ticket t = EngineTestHelper.ticket([['A', 3, 10], ['B', 2, 9]])

        // For A, 3 units from 10 down to 8 give 3 × 2 = 6. For B, 2 units from 9 down to 8 give 2
        // × 1 = 2.
        assert values(benefit, t) == [1: 6d, 2: 2d]
        // totalBenefit is expected at 40, the new price times the five units on the ticket (3 +
        // 2).
        assert benefit.totalBenefit == 40d && benefit.getTotalBenefit(t) == 8d
        NewPriceBenefit above = new NewPriceBenefit(newprice: '60', unit: 'qty')
        above.process(t)
        // A new price of 60 lies above both unit prices, so nothing is discounted.
        assert above.totalBenefit == 0d
        // responseArgs writes the values with two decimals.
        assert benefit.responseArgs(0, benefit.process(t)).subMap(['value', 'newPrice', 'unit']) == [value: '8.00', newPrice: '8.00', unit: 'qty']
    }

    @Test
    void magnitudeAndNoUnit() {
        Ticket t = new Ticket()
        t.addElement('item', 1, [code: 'W', magnitude: '1.5', unitprice: '10'])
        // By magnitude, 1.5 × (10 − 6) = 6.
        assert values(new NewPriceBenefit(newprice: '6', unit: 'magnitude'), t) == [1: 6d]

        // 30 down to 20: the shares of 10 are 3.33, 3.34, 3.33
        assert values(new NewPriceBenefit(newprice: '20'), EngineTestHelper.ticket([['A', 1, 10], ['B', 1, 10], ['C', 1, 10]])) == [1: 3.33d, 2: 3.34d, 3: 3.33d]
    }

    @Test
    void externalAmountTakesTierThreeThenTwoElseNotApplied() {
        NewPriceBenefit benefit = new NewPriceBenefit(newprice: '0', externalAmount: true)
        Closure<Ticket> withTiers = { int qty ->
            Ticket t = EngineTestHelper.ticket([['A', qty, 10]])
            t.items[1].with { qty2 = 2d; unitprice2 = 9d; qty3 = 4d; unitprice3 = 8d }
            return t
        }
        // Qty 4 reaches the third tier (4 at 8): 4 × (10 − 8) = 8. Qty 3 reaches only the second
        // tier (2 at 9): 3 × (10 − 9) = 3. Qty 1 meets neither tier and gets no apply.
        assert values(benefit, withTiers(4)) == [1: 8d]
        assert values(benefit, withTiers(3)) == [1: 3d]
        assert values(benefit, withTiers(1)) == [:]
    }

    @Test
    void limitCapsTheApplyUnlessTheTicketIgnoresLimits() {
        NewPriceBenefit benefit = new NewPriceBenefit(newprice: '8', unit: 'qty', hasLimit: true, benefitNumber: '7', limitType: 'money', limit: '10')
        CacheDataManager.limitBalances['7-money'] = new LimitStatus(limitType: 'money', currentValue: 6d, maxValue: 10d)
        // The balance key is the benefit number and limit type, 7-money. Only 4 of the 10 remain,
        // less than the 6 this discount needs. With exact limit values off, as reset leaves them,
        // the apply is dropped rather than cut to 4.
        assert values(benefit, EngineTestHelper.ticket([['A', 3, 10]])) == [:]

        Ticket ignoring = EngineTestHelper.ticket([['A', 3, 10]])
        ignoring.hasToIgnoreLimits = true
        assert values(benefit, ignoring) == [1: 6d]
    }
}
