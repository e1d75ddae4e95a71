/* Stand-in for the host platform (kd.bos.*): a logger. */
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void info(String message);

    /** The message with each "{}" replaced by the next argument. */
    default void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(message);
    }

    void error(String message, Throwable e);

    default void error(String message) {
        error(message, null);
    }
}
