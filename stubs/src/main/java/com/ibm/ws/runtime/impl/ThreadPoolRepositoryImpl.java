/*
 * Stand-in for the application server's thread pools (com.ibm.ws.runtime.impl), a host that cannot be had.
 * Pools by name over java.util.concurrent.
 */
package com.ibm.ws.runtime.impl;

import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolAlreadyKnownException;
import com.ibm.wsspi.runtime.ThreadPoolRepository;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolRepositoryImpl implements ThreadPoolRepository {
    private final Map pools = new HashMap();

    public synchronized ThreadPool createThreadPool(String name, int minSize, int maxSize, long keepAliveMillis,
            int queueSize) throws ThreadPoolAlreadyKnownException {
        if (pools.containsKey(name))
            throw new ThreadPoolAlreadyKnownException(name);
        ThreadPool tp = new Pool(name, minSize, maxSize, keepAliveMillis, queueSize);
        pools.put(name, tp);
        return tp;
    }

    public synchronized ThreadPool getThreadPool(String name) {
        return (ThreadPool) pools.get(name);
    }

    public static class Pool implements ThreadPool {
        private final ThreadPoolExecutor executor;

        public Pool(final String name, int minSize, int maxSize, long keepAliveMillis, int queueSize) {
            int size = Math.max(1, Math.max(minSize, maxSize));
            // every thread up to the maximum is started before work queues; idle ones time out
            executor = new ThreadPoolExecutor(size, size, Math.max(1, keepAliveMillis),
                    TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(Math.max(1, queueSize)), r -> {
                        Thread t = new Thread(r, name);
                        t.setDaemon(true);
                        return t;
                    });
            executor.allowCoreThreadTimeOut(true);
        }

        public int execute(Runnable work) {
            try {
                executor.execute(work);
                return 0;
            } catch (RejectedExecutionException e) {
                return -1;
            }
        }

        public void shutdown() {
            executor.shutdown();
        }
    }
}
