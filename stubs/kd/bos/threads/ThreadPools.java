// Stand-in of the host platform: makes thread pools; awaitAll() waits for all work they were given.
package kd.bos.threads;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {
    private static final Deque<Future<?>> SUBMITTED = new ArrayDeque<>();

    private ThreadPools() {
    }

    /** A pool of up to maxSize daemon threads; further tasks run on the caller's thread. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ExecutorService executor = new ThreadPoolExecutor(coreSize, Math.max(Math.max(1, coreSize), maxSize), 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), r -> {
                    Thread thread = new Thread(r, name);
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
        return task -> {
            Future<?> future = executor.submit(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    System.err.println("ERROR " + name + " task failed: " + e);
                    throw e;
                }
            });
            synchronized (SUBMITTED) {
                SUBMITTED.add(future);
            }
        };
    }

    /** Waits until every task given to any pool, including tasks those tasks gave, has ended. */
    public static void awaitAll() {
        while (true) {
            Future<?> future;
            synchronized (SUBMITTED) {
                future = SUBMITTED.poll();
            }
            if (future == null) {
                return;
            }
            try {
                future.get();
            } catch (ExecutionException e) {
                // already reported by the task
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
