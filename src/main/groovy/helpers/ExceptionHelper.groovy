/*
 * Gives the stack trace of a failure as text, for the log.
 */
package helpers

class ExceptionHelper {
    static String stacktrace(Throwable t) {
        StringWriter writer = new StringWriter()
        t.printStackTrace(new PrintWriter(writer))
        return writer.toString()
    }
}
