/*
 * A condition base of a map, as its generated PCB class creates it: its identity, its element set
 * types and three conditions, on the ticket's header, on the whole ticket, and on each item.
 */
package engine.promotion

class PromotionConditionBase {
    String nro
    String name
    String code
    String className
    Integer order
    Closure<Boolean> assertConditionHeader
    Closure<Boolean> assertConditionTicket
    Closure<Boolean> assertConditionItem
    List<String> setTypes = []
}
