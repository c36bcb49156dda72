/*
 * StaggeredStep: its range and map, and a value capped by the ticket's limit balances, exactly or
 * not at all, with count-type limits skipped.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration
import catalog.Ticket
import org.junit.Before
import org.junit.Test

class StaggeredStepTest {
    StaggeredStep step = new StaggeredStep(nro: '1', min: 5d, max: 10d, applyValue: 20d)

    @Before
    void setUp() {
        EngineTestHelper.reset()
    }

    static Ticket withLimits(Map<String, LimitStatus> balances) {
        return new Ticket(limitBalances: balances)
    }

    @Test
    void stepHoldsItsRangeAndCapsByAMoneyLimit() {
        // Both bounds belong to the range.
        assert step.isOnRange(5d) && step.isOnRange(10d) && !step.isOnRange(4.99d) && !step.isOnRange(10.01d)
        // toMap writes the numbers as strings and gives qty as the unit when none was set.
        assert step.toMap() == [id: '1', min: '5.0', max: '10.0', value: '20.0', unit: 'qty']

        Ticket t = withLimits(['7-money': new LimitStatus(limitType: CacheDataManager.LIMITTYPE_CODE_AMOUNT_MONEY, currentValue: 80d, maxValue: 100d)])
        // The money limit has 100 − 80 = 20 left. With exact values off, 30 exceeds that and
        // becomes 0, while 20 fits and is kept whole.
        assert StaggeredStep.adjustValueIfLimited(30d, ['7-money'] as Set, t) == 0d
        assert StaggeredStep.adjustValueIfLimited(20d, ['7-money'] as Set, t) == 20d
    }

    @Test
    void exactLimitGivesWhatRemainsAndCountTypeIsSkipped() {
        Configuration.useExactLimitValue = true
        Ticket t = withLimits(['7-qty': new LimitStatus(limitType: CacheDataManager.LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED, currentValue: 80d, maxValue: 100d),
                               '7-uses': new LimitStatus(limitType: CacheDataManager.LIMITTYPE_CODE_USES, currentValue: 5d, maxValue: 1d),
                               '7-spent': new LimitStatus(limitType: CacheDataManager.LIMITTYPE_CODE_AMOUNT_MONEY, currentValue: 100d, maxValue: 100d)])
        // With exact values on, 30 is cut to the 20 left on the qty limit, and to 0 where nothing
        // is left. The uses limit is a count type and is skipped, so 30 passes even though that
        // balance is already over its maximum.
        assert StaggeredStep.adjustValueIfLimited(30d, ['7-qty'] as Set, t) == 20d
        assert StaggeredStep.adjustValueIfLimited(30d, ['7-spent'] as Set, t) == 0d
        assert StaggeredStep.adjustValueIfLimited(30d, ['7-uses'] as Set, t) == 30d
    }
}
