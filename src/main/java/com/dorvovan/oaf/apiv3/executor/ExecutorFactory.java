/*
 * The SDK's one pool of worker threads for work that reports back through listeners. Threads are
 * made as needed, kept a minute when idle, and do not keep the process alive.
 */
package com.dorvovan.oaf.apiv3.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {

    private static final ExecutorFactory INSTANCE = new ExecutorFactory();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "sdk-worker");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorFactory() {
    }

    public static ExecutorFactory getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
