/*
 * Keeps service query results in a string-keyed map. getOrCreate and getOrCreateAsArrayList fill
 * entries lazily, and the put, remove and array helpers let a service patch entries after its own
 * saves instead of dropping them. All keys come from one private join, so equal method names and
 * arguments always reach the same entry.
 */
package ru.garmebex.processor.other.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Query caches of the services. A cache is a map from a key made of a method name and its
 * arguments (e.g. "findOne", 5) to the query result. List results are kept as lists that the
 * update and remove helpers change in place, so the services keep them in step with their saves.
 * The helpers neither lock the whole cache nor roll back: each call changes one entry.
 */
public final class CacheUtils {
    private CacheUtils() {
    }

    /**
     * The cached result for the keys, or the supplier's result, which is cached unless null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOrCreate(Map<String, Object> cache, Supplier<T> supplier, Object... keys) {
        String key = key(keys);
        Object value = cache.get(key);
        // Because nothing is stored for null, a lookup that finds nothing calls the supplier again
        // on every call.
        if (value == null) {
            value = supplier.get();
            if (value != null) {
                cache.put(key, value);
            }
        }
        // Unchecked cast: a key reused for a different result type fails with ClassCastException
        // at the caller, not here.
        return (T) value;
    }

    /**
     * A copy of the cached list for the keys; on a miss the supplier's elements are cached first.
     */
    public static <T> List<T> getOrCreateAsArrayList(Map<String, Object> cache, Supplier<? extends Collection<T>> supplier, Object... keys) {
        List<T> list = getOrCreate(cache, () -> {
            Collection<T> values = supplier.get();
            // The supplier's elements go into a fresh synchronized list, so later patches never
            // touch the supplier's own collection, and a null collection is cached as an empty
            // list, so it is not queried again.
            return Collections.synchronizedList(values != null ? new ArrayList<>(values) : new ArrayList<>());
        }, keys);
        // Callers get their own copy, so changing the returned list leaves the cache untouched.
        return new ArrayList<>(list);
    }

    /**
     * Caches the value for the keys; null removes the entry.
     */
    public static void putInCacheWithoutTransaction(Map<String, Object> cache, Object value, Object... keys) {
        if (value == null) {
            cache.remove(key(keys));
        } else {
            cache.put(key(keys), value);
        }
    }

    public static void removeInCacheWithoutTransaction(Map<String, Object> cache, Object... keys) {
        cache.remove(key(keys));
    }

    /**
     * Puts the value into the cached list for the keys, if it is cached.
     * An element equal to the value is replaced: in place when update is true, otherwise it is
     * dropped and the value appended.
     */
    @SuppressWarnings("unchecked")
    public static void updateInCacheArrayWithoutTransaction(Map<String, Object> cache, Object value, boolean update, Object... keys) {
        List<Object> list = (List<Object>) cache.get(key(keys));
        // Nothing is cached for this query yet, so there is nothing to patch; the next getOrCreate
        // loads the data.
        if (list == null) {
            return;
        }
        // Locks the list itself, the monitor a synchronized list uses, so the lookup and the
        // change happen as one step for other users of that list.
        synchronized (list) {
            int index = list.indexOf(value);
            if (update && index >= 0) {
                list.set(index, value);
            } else {
                // With update false an existing element moves to the end, e.g. [a, b, c] with b
                // gives [a, c, b]; a value not found is appended either way.
                if (index >= 0) {
                    list.remove(index);
                }
                list.add(value);
            }
        }
    }

    /**
     * Removes the elements equal to the value from the cached list for the keys, if it is cached.
     */
    @SuppressWarnings("unchecked")
    public static void removeInCacheArrayWithoutTransaction(Map<String, Object> cache, Object value, Object... keys) {
        Object list = cache.get(key(keys));
        // The instanceof check also skips a missing entry and a non-list value stored under the
        // key.
        if (list instanceof List) {
            ((List<Object>) list).removeIf(o -> Objects.equals(o, value));
        }
    }

    /**
     * The keys joined with ":", e.g. "findOne:5"; a null key part is written as "null".
     */
    private static String key(Object... keys) {
        // Example: ("find", 3, null) gives "find:3:null"; each part is written with
        // String.valueOf, so objects key by their toString.
        return Arrays.stream(keys).map(String::valueOf).collect(Collectors.joining(":"));
    }
}
