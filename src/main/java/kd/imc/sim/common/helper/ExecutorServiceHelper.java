/*
 * Each call builds a fresh fixed-size pool; nothing is cached or shared between callers.
 */
package kd.imc.sim.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public class ExecutorServiceHelper {

    private static final int THREADS = 4;

    private ExecutorServiceHelper() {
    }

    /** 固定线程数（4，每个开票渠道一个）的线程池，用完由调用方关闭 */
    public static ExecutorService newFixedExcecutorService() {
        return Executors.newFixedThreadPool(THREADS);
    }
}
