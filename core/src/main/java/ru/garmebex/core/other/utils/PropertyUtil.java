/*
 * Reflection and map helpers. getSetter finds and caches a one-argument setter by property name,
 * and saveInMap merges an entity into an existing map entry in place.
 */
package ru.garmebex.core.other.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.BeanUtils;

import ru.garmebex.processor.other.exceptions.NotFindException;

public class PropertyUtil {

    private static final Map<String, Method> methods = new ConcurrentHashMap<>();

    public static Method getSetter(final Object obj, String name, final Class<?> valueClass ) {
        // name must be non-empty: port gives setPort, while an empty name throws
        // StringIndexOutOfBoundsException.
        final String methodName = "set" + name.substring(0,1).toUpperCase() + name.substring(1);
        // The cache key is the class name plus the method name, without valueClass, so later calls
        // reuse the first match. Declared methods, private ones included, are tried before public
        // inherited ones. A boxed valueClass does not match a primitive parameter.
        return methods.computeIfAbsent(obj.getClass().getName() + "." + methodName,
                k -> Arrays.stream(obj.getClass().getDeclaredMethods())
                .filter(m -> Objects.equals(methodName, m.getName()))
                .filter(m -> m.getParameterCount() == 1)
                .filter(m -> valueClass == null || m.getParameterTypes()[0].isAssignableFrom(valueClass))
                .findAny()
                .or(() -> Arrays.stream(obj.getClass().getMethods())
                        .filter(m -> Objects.equals(methodName, m.getName()))
                        .filter(m -> m.getParameterCount() == 1)
                        .filter(m -> valueClass == null || m.getParameterTypes()[0].isAssignableFrom(valueClass))
                        .findAny())
                .orElseThrow(() -> new NotFindException(String.format("Method %s", k))));
    }
    
    public static <ID, T> void saveInMap(Map<ID, T> map, ID id, T entity) {
        final T dest = map.get(id);
        if (dest != null) {
            try {
                // Copies entity's properties onto the stored object, so anything holding that
                // object sees the change. If copying throws, entity replaces the entry instead.
                BeanUtils.copyProperties(dest, entity);
            } catch (Exception e) {
                map.put(id, entity);
            }
        } else {
            map.put(id, entity);
        }
    }
    
}
