/*
 * Helps to write Groovy source text: a single-quoted literal of any text, and the letters of a
 * text for use in a generated name.
 */
package helpers

class StringCodeHelper {
    static String stringForm(String text) {
        if (text == null) return '(String)null'
        return "'" + text.replace('\\', '\\\\').replace("'", "\\'").replace('\n', '\\n').replace('\r', '\\r') + "'"
    }

    static String toOnlyLetters(String text) {
        return text?.replaceAll(/[^A-Za-z]/, '')
    }
}
