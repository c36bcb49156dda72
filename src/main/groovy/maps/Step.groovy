/*
 * One step of a map's evaluation algorithm: the function tree that evaluates its promotions.
 */
package maps

import engine.evaluation.FunctionBase
import groovy.transform.TupleConstructor

@TupleConstructor
class Step {
    Long id
    String name
    FunctionBase function
}
