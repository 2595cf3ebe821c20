/*
 * Per-thread locale store: setLocale writes the calling thread's value, and getLocale reads it
 * with a fallback. Each thread therefore sees only what it set itself.
 */
package ru.garmebex.core.service.utils;

import java.util.Locale;

/**
 * Holds the caller's locale for the current thread only: the RMI server sets it for the length
 * of one remote call and clears it afterwards. A plain (not inheritable) ThreadLocal, because the
 * core's pools create threads on demand, and a thread created during a call would otherwise keep
 * that caller's locale for good.
 */
public class LocaleContextHolderServiceImpl implements LocaleContextHolderService {
    private final ThreadLocal<Locale> locale = new ThreadLocal<>();

    /**
     * Never null: the machine's default locale when no call set one on this thread.
     */
    @Override
    public Locale getLocale() {
        Locale current = locale.get();
        // The default is read at each call, so a change of the JVM default locale shows on threads
        // without their own value.
        return current != null ? current : Locale.getDefault();
    }

    /**
     * Null clears the thread's locale.
     */
    @Override
    public void setLocale(Locale locale) {
        if (locale == null) {
            // remove() drops the thread's entry entirely, so a thread reused from a pool carries
            // no earlier value.
            this.locale.remove();
        } else {
            this.locale.set(locale);
        }
    }
}
