/*
 * Null-tolerant emptiness tests for maps; a null map counts as empty.
 */
package ru.garmebex.processor.other.utils;

import java.util.Map;

/**
 * Null-safe map checks.
 */
public final class MapUtils {
    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
