/*
 * Swaps the current thread's context class loader around one call, so code that loads classes
 * through that loader sees the given one.
 */
package ru.garmebex.processor.other.utils;

import java.util.function.Supplier;

/**
 * Thread helpers.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Runs the supplier with the given context class loader on the current thread and restores the
     * previous loader afterwards, also when the supplier throws.
     */
    public static <T> T runInClassLoader(ClassLoader classLoader, Supplier<T> supplier) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Set only after saving the previous loader, so the finally block can put it back; nested
        // calls restore in reverse order.
        thread.setContextClassLoader(classLoader);
        try {
            return supplier.get();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
