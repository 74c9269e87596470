/*
 * Process-wide singleton that sends runnables to one cached thread pool, which starts threads on
 * demand and reuses idle ones.
 */
package com.elrorio.adsdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Executor {
    private static volatile Executor instance;

    private ExecutorService executorService = Executors.newCachedThreadPool();

    private Executor() {

    }

    public static Executor getInstance() {
        // Double-checked locking: the volatile field publishes a fully built instance, and the
        // second read under the lock stops two threads from each creating one.
        Executor localInstance = instance;
        if (localInstance == null) {
            synchronized (Executor.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Executor();
                }
            }
        }
        return localInstance;
    }

    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }
}
