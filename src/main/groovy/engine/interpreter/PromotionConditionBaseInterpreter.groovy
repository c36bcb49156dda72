/*
 * Turns one condition-base XML node into Groovy source text for a singleton class named PCB plus
 * an identifier. The constructor reads the node's attributes, builds one element-set interpreter
 * per nested set, and then builds the condition interpreter from that state. getGroovyCode puts
 * the imports, a createConditionBase factory method and the condition-evaluation code inside that
 * class. initializationString produces the lines that call the factory and add the result to a
 * conditionBases list. generateCodeForInstantiation writes to itemCondition and setTypes, so what
 * it returns depends on the sets already loaded.
 */
package engine.interpreter

import groovy.transform.Memoized
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren
import groovy.xml.XmlUtil
import helpers.StringCodeHelper

import java.nio.charset.Charset
import java.util.logging.Logger

class PromotionConditionBaseInterpreter {

    NodeChild node
    Map<String, ElementSetInterpreter> elementSetInterpreters
    ConditionInterpreter conditionInterpreter
    String name
    PromotionClassEnum promoClass
    String nro
    String descriptor = ''
    Integer order = 0
    String itemCondition = '{true}'
    HashMap<String, String> setTypes = [:]
    String codeStr

    PromotionConditionBaseInterpreter(NodeChild node) {
        loadAttributes(node)
        loadElementSetsInterpreters(node)
        // This must come after both loaders, because it reads the node, promoClass and the set map
        // they fill.
        conditionInterpreter = InterpreterManager.newConditionInterpreter(this.node, promoClass, elementSetInterpreters)
    }

    private void loadAttributes(NodeChild node) {
        def attributes = node.attributes()
        this.node = node

        // A missing nro stays null, since ensureUTF8 returns null input as it is.
        nro = ensureUTF8(attributes["nro"] != null ? attributes["nro"].toString() : null)
        name = ensureUTF8(attributes["name"].toString())
        // A className not found in the enum's map leaves promoClass null.
        promoClass = PromotionClassEnum.getPromotionClasses()[attributes["className"].toString()]
        order = attributes["order"] != null ? Integer.valueOf(attributes["order"].toString()) : 0

        // Without a code attribute, the generated source gets the literal text (String)null.
        codeStr = attributes.containsKey('code') ? StringCodeHelper.stringForm(attributes['code'].toString()) : '(String)null'
    }

    // Re-decodes text that was read as ISO-8859-1 into UTF-8; on failure the input is returned unchanged
    @Memoized
    private static String ensureUTF8(String data) {
        try {
            return data && data.size()>0 ? new String(data.getBytes("ISO-8859-1"), Charset.forName("UTF-8")) : data
        } catch (Exception ex) {
            return data
        }
    }

    private void loadElementSetsInterpreters(NodeChild node) {
        this.elementSetInterpreters = [:]
        (node.sets.set as NodeChildren).eachWithIndex { set, i ->
            ElementSetInterpreter esi = InterpreterManager.newElementSetInterpreter(set as NodeChild)
            // Codes are 1-based with a fixed "0" prefix, so the first set gets "01" and the tenth
            // gets "010".
            esi.code = "0${i + 1}"
            // Sets are keyed by name, so a later set with the same name replaces the earlier one
            // and leaves a gap in the codes.
            this.elementSetInterpreters[esi.name] = esi
        }
    }

    private static final transient Logger log = Logger.getLogger('engine.interpreter.PromotionConditionBaseInterpreter')

    public String generateCodeForConditionEvaluation() {
        def resList = []
        resList << " /***ConditionBase: " + name + " ***/ \n\n"
        // Groovy's [:] keeps insertion order, so set code is emitted in XML order.
        this.elementSetInterpreters.each { String key, ElementSetInterpreter esi ->
            resList << esi.setCode
        }
        resList << this.conditionInterpreter.code
        return resList.join("")
    }

    public String initializationString() {
        return conditionBaseInitialization()
    }

    private GString conditionBaseInitialization() {
        return """        PromotionConditionBase conditionBase${identification()}=PCB${identification()}.instance.createConditionBase()
        this.conditionBases.add(conditionBase${identification()})
        """
    }

    private String _identifier = ''

    public String identification() {
        // The empty string means "not computed yet". A computed value always contains '_', so it
        // is never recomputed.
        if (_identifier == '') {
            // The int hash plus a long literal is positive even at Integer.MIN_VALUE (-2147483648
            // + 10000000000 = 7852516352), so the suffix never contains a minus sign.
            _identifier = "${StringCodeHelper.toOnlyLetters(name)}_${XmlUtil.serialize(node).hashCode() + 10000000000}"
        }
        return _identifier
    }

    public String getImports() {
        return """import catalog.*
import engine.promotion.*
import helpers.*
import groovy.transform.CompileStatic
import static helpers.DateHelper.*
import static helpers.TicketHelper.*
"""
    }

    public String getGroovyCode() {
        return """
package maps

${getImports()}

@Singleton
@CompileStatic
public class PCB${this.identification()} {

${generateCodeForInstantiation()}
${generateCodeForConditionEvaluation()}
}
"""
    }

    public String generateCodeForInstantiation() {
        // Any set whose elementType is 'item' switches itemCondition to a method reference.
        if (this.elementSetInterpreters?.size() > 0 && this.elementSetInterpreters.any { it.value.elementType == 'item' }) {
            this.itemCondition = 'this.&set01'
        }

        if (this.elementSetInterpreters?.size() > 0) {
            // Types are keys, so duplicates collapse: two 'item' sets and one 'ticket' set give
            // 'item','ticket'.
            this.elementSetInterpreters.each { this.setTypes.put(it.value.elementType,it.value.elementType) }
        }
        return """/***Promotion: ${name} ***/
public final PromotionConditionBase createConditionBase() {
  return new PromotionConditionBase(
        nro: ${StringCodeHelper.stringForm(nro)},
        name: ${StringCodeHelper.stringForm(name)},
        code: ${codeStr},
        className: ${StringCodeHelper.stringForm(getClassName())},
        order: ${order},
        assertConditionHeader: this.&headerConditionApply,
        assertConditionTicket: this.&assertCondition,
        assertConditionItem: this.&elementsOfCondition, 
        setTypes: [${setTypes.values().collect({ "'$it'" }).join(',')}]
     ) 
}
"""
    }

    public String getClassName() {
        // This returns the raw className attribute, not the resolved promoClass.
        return this.node['@className'].toString()
    }

}
