/*
 * Reads the dates of a promotion map (yyyy-MM-dd) and tells whether today lies between two of
 * them, both days included.
 */
package helpers

import java.text.SimpleDateFormat

class DateHelper {
    static Date parseDate(String text) {
        return new SimpleDateFormat('yyyy-MM-dd').parse(text)
    }

    static boolean isTodayBetween(Date start, Date end) {
        Date today = parseDate(new SimpleDateFormat('yyyy-MM-dd').format(new Date()))
        return !today.before(start) && !today.after(end)
    }
}
