/* Stand-in for the host platform (kd.bos.*): loggers that write to stderr. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public boolean isInfoEnabled() {
                // Info is always on in this stub, while a logger the platform configures can have
                // info turned off.
                return true;
            }

            public void info(String message) {
                System.err.println("INFO  " + name + ": " + message);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + (e == null ? "" : " " + e));
            }
        };
    }
}
