/*
 * A loaded promotion map: its key, dates, suggest mode and version, and what its generated class
 * builds, the promotions, condition bases and evaluation steps.
 */
package maps

import engine.promotion.ModularPromotion
import engine.promotion.PromotionConditionBase

class MapBase {
    String key
    Date startDate
    Date endDate
    String suggest
    String mapVersion
    List<ModularPromotion> promotions = []
    List<PromotionConditionBase> conditionBases = []
    List<Step> steps = []
}
