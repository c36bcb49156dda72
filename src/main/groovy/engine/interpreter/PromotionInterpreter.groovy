/*
 * Turns one promotion node into Groovy source: the declaration of its field in a map part, and
 * the lines of promotionCreation_N that create it, a ModularPromotion with the node's attributes
 * and one benefit per benefit child (its className, its attributes as properties, its step
 * children as staggered steps), and add it to the map's promotions. Each attribute is written as a
 * literal of the type of the property it sets.
 */
package engine.interpreter

import engine.benefit.StaggeredStep
import engine.promotion.ModularPromotion
import groovy.util.slurpersupport.NodeChild
import groovy.xml.XmlUtil
import helpers.StringCodeHelper

class PromotionInterpreter {
    NodeChild node
    String name

    PromotionInterpreter(NodeChild node) {
        this.node = node
        this.name = node['@name'].toString()
    }

    String identification() {
        return "promotion_${StringCodeHelper.toOnlyLetters(name)}_${XmlUtil.serialize(node).hashCode() + 10000000000}"
    }

    String declarationString() {
        return "\tModularPromotion ${identification()}\n"
    }

    String initializationString() {
        List<String> benefits = node['benefit'].collect { NodeChild benefit ->
            Map attributes = new LinkedHashMap(benefit.attributes().findAll { it.key != 'className' })
            Class type = Class.forName("engine.benefit.${benefit['@className']}")
            List<String> steps = benefit['step'].collect { NodeChild step -> "new StaggeredStep(${namedArgs(StaggeredStep, step.attributes())})".toString() }
            "new ${type.simpleName}(${namedArgs(type, attributes + (steps ? [staggeredSteps: steps] : [:]))})".toString()
        }
        return """\t\t${identification()} = new ModularPromotion(${namedArgs(ModularPromotion, new LinkedHashMap(node.attributes()) + [benefits: benefits])})
\t\tpromotions.add(${identification()})
"""
    }

    // Lists hold source already; any other value becomes a literal of the property's type.
    static String namedArgs(Class type, Map attributes) {
        return attributes.collect { String key, value ->
            Class propertyType = type.metaClass.getMetaProperty(key)?.type
            String literal = value instanceof List ? "[${value.join(', ')}]"
                    : propertyType in [Double, double] ? "${value.toString().toDouble()}d"
                    : propertyType in [Integer, int] ? value.toString().toInteger()
                    : propertyType in [Boolean, boolean] ? value.toString().toBoolean()
                    : StringCodeHelper.stringForm(value.toString())
            "${key}: ${literal}"
        }.join(', ')
    }
}
