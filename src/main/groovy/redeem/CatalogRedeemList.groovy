/*
 * The items of a ticket already redeemed for points: sequence -> points spent.
 */
package redeem

class CatalogRedeemList {
    HashMap<Integer, Double> items = [:]
}
