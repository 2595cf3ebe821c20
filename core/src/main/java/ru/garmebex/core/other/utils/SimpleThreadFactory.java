/*
 * Thread factory for executors: each call makes a thread in the group created together with the
 * factory and names it from a counter shared by all calls.
 */
package ru.garmebex.core.other.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates named threads in one thread group, e.g. prefix "SMC-ASYNC-MAIN-" gives
 * "SMC-ASYNC-MAIN-1", "SMC-ASYNC-MAIN-2" and so on. Threads are non-daemon with normal priority,
 * the same as the JDK default factory.
 */
public class SimpleThreadFactory implements ThreadFactory {

    private final ThreadGroup group;
    private final String threadNamePrefix;
    /**
     * incrementAndGet makes numbering start at 1 and stay unique under concurrent calls.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(0);

    public SimpleThreadFactory(String threadNamePrefix, String threadGroupName) {
        this.threadNamePrefix = threadNamePrefix;
        this.group = new ThreadGroup(threadGroupName);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(group, r, threadNamePrefix + threadNumber.incrementAndGet());
        // Set explicitly because a new Thread inherits daemon status and priority from the thread
        // that creates it.
        thread.setDaemon(false);
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }
}
