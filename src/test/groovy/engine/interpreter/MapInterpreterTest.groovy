/*
 * A promotion map XML becomes Groovy source that compiles into a working map: its promotions,
 * condition base and step, the split into parts, the condition base's generated code and a
 * malformed file.
 */
package engine.interpreter

import cache.CacheDataManager
import catalog.Item
import engine.benefit.ContractPercentageDiscountBenefit
import engine.benefit.NewPriceBenefit
import engine.evaluation.MaxDiscountCombined
import engine.evaluation.Simple
import engine.promotion.PromotionConditionBase
import maps.MapBase
import org.junit.Before
import org.junit.Test

import javax.xml.parsers.DocumentBuilderFactory

class MapInterpreterTest {

    @Before
    void setUp() {
        EngineTestHelper.reset()
    }

    @Test
    void mapCompilesWithPromotionsConditionBaseAndStep() {
        // Loading also caches the map under 'shop', which the last assert checks getActive
        // against.
        MapBase map = EngineTestHelper.loadMap(EngineTestHelper.MAP, 'shop')

        assert map.promotions*.name == ['Drinks at 5', 'Ten off'] && map.promotions*.nro == ['1', '2']
        NewPriceBenefit newPrice = map.promotions[0].benefits[0] as NewPriceBenefit
        // The newprice attribute '5' reaches the benefit as the number valueNum, while the
        // contract benefit's value stays the string '10'.
        assert newPrice.valueNum == 5d && newPrice.unit == 'qty'
        assert (map.promotions[1].benefits[0] as ContractPercentageDiscountBenefit).value == '10'
        // The promotion holds the very condition base instance that the map lists, not a copy.
        assert map.conditionBases*.name == ['Drinks'] && map.promotions[0].conditionBase.is(map.conditionBases[0])
        assert map.mapVersion == '3'

        assert map.steps*.name == ['best']
        MaxDiscountCombined mdc = map.steps[0].function as MaxDiscountCombined
        // Each Simple child holds the promotion object the map built, in the step's order.
        assert mdc.children.collect { (it as Simple).promotion } == map.promotions
        assert CacheDataManager.getActive('shop').is(map)
    }

    @Test
    void promotionsAreSplitIntoParts() {
        MapInterpreter.maxParts = 2
        // The third promotion is put first in the XML. It therefore comes first in the map, and
        // the step's children are promotions 1 and 2.
        String xml = EngineTestHelper.MAP.replace('<promotions>', '<promotions><promotion name="Third" nro="3"><benefit className="NewPriceBenefit" newprice="1"/></promotion>')
        MapInterpreter interpreter = EngineTestHelper.interpreter(xml, 'split')
        interpreter.buildClassCode(DocumentBuilderFactory.newInstance().newDocumentBuilder())
        // With maxParts at 2, the three promotions give two parts of source.
        assert interpreter.buildClassCode2().size() == 2

        MapBase map = EngineTestHelper.loadMap(xml, 'split')
        assert map.promotions*.name == ['Third', 'Drinks at 5', 'Ten off']
        assert map.steps[0].function.children*.promotion == map.promotions[1..2]
    }

    @Test
    void conditionBaseCodeTakesItsSetAndMeasure() {
        String xml = EngineTestHelper.MAP.replace('className="Items" order="1"', 'className="Quantity" order="1" value="3"')
        MapInterpreter interpreter = EngineTestHelper.interpreter(xml, 'pcb')
        interpreter.buildClassCode(DocumentBuilderFactory.newInstance().newDocumentBuilder())
        PromotionConditionBaseInterpreter cbi = interpreter.promotionConditionBaseInterpreters[0]
        Class pcb = new GroovyClassLoader(getClass().classLoader).parseClass(cbi.getGroovyCode())
        PromotionConditionBase base = pcb.instance.createConditionBase()

        // The item condition is a method reference to the generated method of the first set,
        // set01. The set's elementType becomes setTypes.
        assert cbi.itemCondition == 'this.&set01' && base.setTypes == ['item']
        assert base.nro == '10' && base.className == 'Quantity' && base.order == 1
        assert base.assertConditionItem.call(new Item(code: 'B')) && !base.assertConditionItem.call(new Item(code: 'C'))
        // Quantity with value 3 is checked on the items of set A,B. In the first ticket, A 2 falls
        // short because C lies outside the set; in the second, A 2 with B 1 reaches 3 and passes.
        assert !base.assertConditionTicket.call(EngineTestHelper.ticket([['A', 2, 1], ['C', 5, 1]]))
        assert base.assertConditionTicket.call(EngineTestHelper.ticket([['A', 2, 1], ['B', 1, 1]]))

        // Without an order attribute the generated base gets order 0.
        interpreter = EngineTestHelper.interpreter(xml.replace(' order="1"', ''), 'noOrder')
        interpreter.buildClassCode(DocumentBuilderFactory.newInstance().newDocumentBuilder())
        pcb = new GroovyClassLoader(getClass().classLoader).parseClass(interpreter.promotionConditionBaseInterpreters[0].getGroovyCode())
        assert pcb.instance.createConditionBase().order == 0
    }

    @Test
    void malformedFileGivesEmptySource() {
        MapInterpreter interpreter = EngineTestHelper.interpreter('<map><promotions>', 'broken')
        // An unclosed document yields an empty string, and the call returns normally.
        assert interpreter.buildClassCode(DocumentBuilderFactory.newInstance().newDocumentBuilder()) == ''
    }
}
