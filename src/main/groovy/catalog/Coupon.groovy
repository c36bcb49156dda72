/*
 * A coupon handed in with the ticket: its id, the amount left on it and its sequence.
 */
package catalog

class Coupon extends CatalogBase {
    String id
    Double amount = 0d
    Integer sequence
}
