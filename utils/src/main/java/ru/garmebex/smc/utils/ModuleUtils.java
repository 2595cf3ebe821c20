/*
 * Static helper that maps a value type to the object type whose constant has the same name.
 */
package ru.garmebex.smc.utils;

import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.ValueType;

public final class ModuleUtils {
    private ModuleUtils() {
    }

    /**
     * The ObjectType that holds values of the given ValueType.
     */
    public static ObjectType convertTo(ValueType valueType) {
        // Matching is by constant name alone, so a value type with no same-named object type makes
        // valueOf throw IllegalArgumentException.
        return ObjectType.valueOf(valueType.name());
    }
}
