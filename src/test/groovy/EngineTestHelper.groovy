/*
 * What the tests share: a small promotion map, loaded as the example loads one (source generated
 * by MapInterpreter, compiled by a GroovyClassLoader, cached under its key), a ticket built from
 * request-like attributes, and a clean cache with default settings before each test.
 */
import cache.CacheDataManager
import cache.Configuration
import catalog.Ticket
import engine.interpreter.MapInterpreter
import maps.MapBase

import javax.xml.parsers.DocumentBuilderFactory

class EngineTestHelper {
    /**
     * Drinks at 5 is tied to the Drinks condition base, whose set admits item codes A and B, while
     * Ten off carries a contract percentage benefit of 10. The one step, best, sets both under
     * MaxDiscountCombined, so the map, interpreter and step tests all read this same text.
     */
    static final String MAP = '''<map start-date="2020-01-01" end-date="2099-12-31" map-version="3">
  <promotions>
    <promotion name="Drinks at 5" nro="1" conditionBaseName="Drinks">
      <benefit className="NewPriceBenefit" newprice="5" unit="qty"/>
    </promotion>
    <promotion name="Ten off" nro="2" conditionBaseName="Any">
      <benefit className="ContractPercentageDiscountBenefit" value="10"/>
    </promotion>
  </promotions>
  <conditionBases>
    <conditionBase nro="10" name="Drinks" className="Items" order="1">
      <sets><set name="drinks" elementType="item" codes="A,B"/></sets>
    </conditionBase>
  </conditionBases>
  <evaluation-algorithm>
    <step name="best">
      <function className="MaxDiscountCombined">
        <function className="Simple" promotion="Drinks at 5"/>
        <function className="Simple" promotion="Ten off"/>
      </function>
    </step>
  </evaluation-algorithm>
</map>'''

    static MapInterpreter interpreter(String xml, String key) {
        File file = File.createTempFile(key, '.xml')
        file.deleteOnExit()
        file.text = xml
        return new MapInterpreter(file, key)
    }

    static MapBase loadMap(String xml, String key) {
        MapInterpreter interpreter = interpreter(xml, key)
        // buildClassCode runs before the condition base interpreters and buildClassCode2 are read,
        // which is the order the interpreter tests follow too.
        String code = interpreter.buildClassCode(DocumentBuilderFactory.newInstance().newDocumentBuilder())
        GroovyClassLoader loader = new GroovyClassLoader(EngineTestHelper.classLoader)
        interpreter.promotionConditionBaseInterpreters.each { loader.parseClass(it.getGroovyCode()) }
        interpreter.buildClassCode2().each { loader.parseClass(it) }
        // The map class is parsed last, in the same loader as the condition base and part classes
        // it is compiled alongside. A new instance of it is the MapBase.
        MapBase map = (MapBase) loader.parseClass(code).newInstance()
        // Caching the map under its key is what lets CacheDataManager.getActive and a ticket's key
        // map find it later.
        CacheDataManager.maps[key] = map
        return map
    }

    // Each item is [code, qty, unitprice], added under sequences 1, 2, 3...
    static Ticket ticket(List<List> items) {
        Ticket t = new Ticket(keyTicket: 'T')
        items.eachWithIndex { List item, int i ->
            t.addElement('item', i + 1, [code: item[0], qty: item[1].toString(), unitprice: item[2].toString()])
        }
        return t
    }

    static void reset() {
        // These caches are static and shared by every test, so each test starts with no tickets,
        // maps, redeem buffers or limit balances.
        [CacheDataManager.tickets, CacheDataManager.maps, CacheDataManager.catalogRedeemBuffer, CacheDataManager.limitBalances]*.clear()
        Configuration.with { useExactLimitValue = false; isPricesDisabled = false; isLoyaltyDisabled = false; fetchLimitsSync = false }
        // maxParts is a static setting that the split test lowers to 2. Restoring it here keeps
        // that change from reaching the next test.
        MapInterpreter.maxParts = 1200
    }
}
