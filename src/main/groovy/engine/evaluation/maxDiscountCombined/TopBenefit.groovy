/*
 * The cap of one promotion in MaxDiscountCombined: the quantity it reached in the first pass
 * (max) and what the chosen steps took so far (actual).
 */
package engine.evaluation.maxDiscountCombined

class TopBenefit {
    Double actual
    Double max
}
