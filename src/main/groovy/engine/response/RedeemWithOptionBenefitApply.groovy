/*
 * The apply of a redeem-with-options benefit, whose points are checked against the customer's.
 */
package engine.response

class RedeemWithOptionBenefitApply extends BenefitApply {
}
