/*
 * Turns one set of a condition base into the source of its method setNN (NN is the code that the
 * condition base gives it): an item set takes the items whose code is among its codes, a coupon
 * set the coupons whose id is; a set without codes takes every element of its type.
 */
package engine.interpreter

import groovy.util.slurpersupport.NodeChild
import helpers.StringCodeHelper

class ElementSetInterpreter {
    String code
    String name
    String elementType
    List<String> codes

    ElementSetInterpreter(NodeChild set) {
        name = set['@name'].toString()
        elementType = set['@elementType'].toString() ?: 'item'
        codes = set['@codes'].toString().tokenize(',')*.trim()
    }

    String getSetCode() {
        boolean coupon = elementType == 'coupon'
        String test = codes ? "element.${coupon ? 'id' : 'code'} in [${codes.collect { StringCodeHelper.stringForm(it) }.join(', ')}]" : 'true'
        return """    boolean set${code}(${coupon ? 'Coupon' : 'Item'} element) {
        return ${test}
    }

"""
    }
}
