/* Stand-in for the host platform (kd.bos.*): background tasks; each runs at once, so the start sees its effects before printing. */
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
