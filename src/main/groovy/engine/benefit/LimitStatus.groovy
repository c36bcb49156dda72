/*
 * The balance of one limit during an evaluation: its type, what is used and its maximum.
 */
package engine.benefit

import groovy.transform.ToString

@ToString(includeNames = true)
class LimitStatus {
    String limitType
    Double currentValue = 0d
    Double maxValue
}
