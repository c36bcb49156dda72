/*
 * Creates the interpreter for each node of a promotion map.
 */
package engine.interpreter

import groovy.util.slurpersupport.NodeChild

/**
 * Static factories that each build a new interpreter for one map node, handing the node and any
 * context straight to its constructor; nothing is cached between calls.
 */
class InterpreterManager {
    static PromotionInterpreter newPromotionInterpreter(NodeChild promotion) {
        return new PromotionInterpreter(promotion)
    }

    static PromotionConditionBaseInterpreter newConditionBaseInterpreter(NodeChild conditionBase) {
        return new PromotionConditionBaseInterpreter(conditionBase)
    }

    static ConditionInterpreter newConditionInterpreter(NodeChild conditionBase, PromotionClassEnum promoClass, Map<String, ElementSetInterpreter> sets) {
        return new ConditionInterpreter(conditionBase, promoClass, sets)
    }

    static ElementSetInterpreter newElementSetInterpreter(NodeChild set) {
        return new ElementSetInterpreter(set)
    }

    /**
     * promoMap goes from the promotion name that a Simple function node gives to the source text
     * written inside new Simple(...).
     */
    static StepInterpreter newStepInterpreter(NodeChild step, Map promoMap) {
        return new StepInterpreter(step, promoMap)
    }
}
