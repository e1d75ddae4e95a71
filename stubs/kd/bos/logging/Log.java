/* Stand-in for the host platform (kd.bos.*): a logger. */
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void info(String message);

    void error(String message, Throwable e);

    default void error(String message) {
        error(message, null);
    }
}
