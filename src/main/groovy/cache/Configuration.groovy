/*
 * Static settings of the engine, with working defaults that a caller may change: how limits are
 * cut, which parts are switched off, whether limits are fetched on the caller's thread, and the
 * two templates that MapInterpreter fills, read from the resources under templates/. It also
 * rounds and formats money values.
 */
package cache

import java.math.RoundingMode

class Configuration {
    static boolean useExactLimitValue = false
    static boolean compatibilityMode = false
    static boolean isPricesDisabled = false
    static boolean isLoyaltyDisabled = false
    static boolean fetchLimitsSync = false
    /** 10 slots: key, start-date, end-date, suggest, constructor code, step methods, step
     * registrations, map-version, promotion factory, last part class */
    static String mapTemplate = Configuration.getResource('/templates/Map.template').text
    /** 4 slots: part class, declarations, previous part, creation methods */
    static String mapTemplateExt = Configuration.getResource('/templates/MapExt.template').text

    // Two decimals, half up, taken from the decimal text of the value so 2.675 gives 2.68.
    static double roundDecimal(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue()
    }

    static String format(double value) {
        return BigDecimal.valueOf(roundDecimal(value)).setScale(2).toPlainString()
    }
}
