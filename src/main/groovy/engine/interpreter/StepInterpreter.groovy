/*
 * Turns one step of a map's evaluation-algorithm into Groovy source: the Step constructor's
 * arguments, a method giving the step's name and one building its function tree. Each function
 * node names its class in className; a Simple evaluates the promotion that it names, any other
 * function is built over its child functions (a MaxDiscountCombined over Simple functions, say).
 */
package engine.interpreter

import groovy.util.slurpersupport.NodeChild
import helpers.StringCodeHelper

class StepInterpreter {
    NodeChild step
    Map<String, String> promoMap

    StepInterpreter(NodeChild step, Map<String, String> promoMap) {
        this.step = step
        this.promoMap = promoMap
    }

    List<String> getAsStringList(long id) {
        return ["${id}L, stepName_${id}(), stepFunction_${id}()".toString(),
                "    String stepName_${id}() {\n        return ${StringCodeHelper.stringForm(step['@name'].toString())}\n    }".toString(),
                "    FunctionBase stepFunction_${id}() {\n        return ${functionCode(step['function'][0] as NodeChild)}\n    }".toString()]
    }

    String functionCode(NodeChild function) {
        String className = function['@className'].toString()
        if (className == 'Simple') return "new Simple(${promoMap[function['@promotion'].toString()]})"
        return "new ${className}(${function['function'].collect { functionCode(it as NodeChild) }.join(', ')})"
    }
}
