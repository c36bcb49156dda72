/*
 * A node of a step's function tree: it evaluates a list of optional applies, with its children.
 */
package engine.evaluation

import engine.response.OptionalApply

abstract class FunctionBase {
    List<FunctionBase> children = []

    abstract List<OptionalApply> evaluate(List<OptionalApply> optionalApplies)
}
