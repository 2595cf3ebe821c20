/*
 * Converts values between Java objects, their text form and their byte form, keyed by ValueType,
 * and compares and collects them. The text conversions pair with each other: Base64 through
 * getBytesFromString and getStringFromBytes, JSON through JsonConverter. valueToBytes and
 * bytesToValue pass straight to Value. getValueType and isEqualValues tell values apart by Java
 * class and content. careSetList, addElement and getElement handle ordered entity lists by id and
 * by position.
 */
package ru.garmebex.core.other.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.Value;

/**
 * Conversions of typed values. The text form of a value is: STRING as it is, numbers and
 * booleans as Java prints them, BYTES as Base64 and OBJECT_ARRAY as JSON text. The byte form
 * belongs to the processor's Value, so stored values and values read by the engine agree.
 */
public class ValueUtils {

    private ValueUtils() {
    }

    public static String getStackTraceAsString(Throwable throwable) {
        // Null gives "" rather than null; otherwise the full trace as printStackTrace prints it,
        // causes included.
        if (throwable == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Parses the text form of a value of the given type. Null text gives null. Blank text gives
     * null for every type except STRING (kept as it is) and BYTES (an empty array), so a missing
     * number in a definition does not fail. Text that does not parse throws, e.g.
     * NumberFormatException for INTEGER "abc". BOOLEAN is true only for "true" in any case.
     */
    public static Object createObjectVariableFromString(ValueType type, String str) {
        if (str == null) {
            return null;
        }
        if (type == ValueType.STRING) {
            return str;
        }
        if (type == ValueType.BYTES) {
            // Trimmed first because the Base64 decoder rejects any character outside its alphabet,
            // spaces and line breaks included.
            return getBytesFromString(str.trim());
        }
        if (str.isBlank()) {
            return null;
        }
        switch (type) {
            case INTEGER:
                // Integer.valueOf rejects text out of int range, e.g. "3000000000" for INTEGER
                // throws NumberFormatException.
                return Integer.valueOf(str.trim());
            case LONG:
                return Long.valueOf(str.trim());
            case DOUBLE:
                // Double.valueOf also accepts "NaN", "Infinity" and exponents such as "1e3".
                return Double.valueOf(str.trim());
            case BOOLEAN:
                return Boolean.valueOf(str.trim());
            case OBJECT_ARRAY: {
                // Passed untrimmed because the JSON reader skips surrounding whitespace itself; an
                // object or a scalar, e.g. {"a":1} or 5, is refused below.
                Object value = JsonConverter.fromJson(str);
                if (!(value instanceof ObjectArray)) {
                    throw new IllegalArgumentException("not a JSON array: " + str);
                }
                return value;
            }
            default:
                // Any other ValueType constant is not handled here and throws.
                throw new IllegalArgumentException("type " + type);
        }
    }

    /**
     * The inverse of createObjectVariableFromString. Null gives null; a value of another class
     * than the type expects is written with toString().
     */
    public static String createStringFromObjectVariable(ValueType type, Object value) {
        if (value == null) {
            return null;
        }
        // Both checks must hold; a String stored under BYTES, for instance, falls through to
        // toString() and comes back unchanged.
        if (type == ValueType.BYTES && value instanceof byte[]) {
            return getStringFromBytes((byte[]) value);
        }
        if (type == ValueType.OBJECT_ARRAY && value instanceof ObjectArray) {
            return JsonConverter.toJson((ObjectArray) value);
        }
        return value.toString();
    }

    public static String toString(IValue value) {
        // A null IValue gives null, and so does an IValue whose value is null.
        return value != null ? createStringFromObjectVariable(value.getType(), value.getValue()) : null;
    }

    /**
     * Guesses the type of a command-line parameter: an int, then a long, then a double, then
     * "true"/"false" (any case), otherwise the text itself. "5" gives Integer 5, "5000000000" a
     * Long, "1.5" a Double.
     */
    public static Object fromString(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException ignored) {
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException ignored) {
        }
        try {
            // Reached only when the text is neither int nor long; "NaN", "Infinity" and "1e3" come
            // back as Doubles, not as text.
            return Double.valueOf(s);
        } catch (NumberFormatException ignored) {
        }
        // Checked after the numbers, so only these two words become Boolean; "yes" stays text.
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.valueOf(s);
        }
        // Parsing used the trimmed text, but unparsed text comes back untrimmed, so " abc " stays
        // " abc ".
        return str;
    }

    public static byte[] valueToBytes(ValueType type, Object value) {
        return Value.toBytes(type, value);
    }

    public static Object bytesToValue(ValueType type, byte[] data) {
        return Value.fromBytes(type, data);
    }

    public static byte[] getBytesFromString(String str) {
        // Basic Base64 decoding: an invalid character throws IllegalArgumentException.
        return str != null ? Base64.getDecoder().decode(str) : null;
    }

    public static String getStringFromBytes(byte[] bytes) {
        return bytes != null ? Base64.getEncoder().encodeToString(bytes) : null;
    }

    /**
     * The type whose value class the object has; null for null or any other class, so a caller
     * comparing it with a setting's type reports a mismatch.
     */
    public static ValueType getValueType(Object value) {
        if (value instanceof String) return ValueType.STRING;
        if (value instanceof Integer) return ValueType.INTEGER;
        if (value instanceof Long) return ValueType.LONG;
        if (value instanceof Double) return ValueType.DOUBLE;
        if (value instanceof Boolean) return ValueType.BOOLEAN;
        if (value instanceof byte[]) return ValueType.BYTES;
        if (value instanceof ObjectArray) return ValueType.OBJECT_ARRAY;
        // Float, Short, List and every other class end here.
        return null;
    }

    /**
     * Equal when both are null, or both have the same type and equal values.
     */
    public static boolean isEqualValues(IValue value1, IValue value2) {
        if (value1 == null || value2 == null) {
            // With a null on either side, the result is true only when both are null.
            return value1 == value2;
        }
        // Types are compared first, so INTEGER 5 and LONG 5 are unequal.
        return value1.getType() == value2.getType() && isEqualValuesObj(value1.getType(), value1.getValue(), value2.getValue());
    }

    /**
     * BYTES are compared by content; other values with equals.
     */
    public static boolean isEqualValuesObj(ValueType type, Object value1, Object value2) {
        if (type == ValueType.BYTES && value1 instanceof byte[] && value2 instanceof byte[]) {
            // Needed because Objects.equals compares arrays by identity, so two arrays with the
            // same content would differ.
            return Arrays.equals((byte[]) value1, (byte[]) value2);
        }
        return Objects.equals(value1, value2);
    }

    /**
     * Builds the new content of an entity list from ids, in the order of ids. An entity already in
     * current is reused; any other id is looked up with resolver. Null ids and ids the resolver
     * does not find (null) are left out. Null ids give an empty list. current is not changed.
     */
    public static <T extends IIdGet> List<T> careSetList(List<T> current, List<Long> ids, Function<Long, T> resolver) {
        List<T> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            // A linear search of current for each id; the first entity with that id wins, and null
            // entries are skipped.
            T element = current == null ? null : current.stream()
                    .filter(e -> e != null && Objects.equals(e.getId(), id))
                    .findFirst()
                    .orElse(null);
            if (element == null) {
                // The resolver is called only for ids not found in current, so a found entity is
                // the same object as before.
                element = resolver.apply(id);
            }
            if (element != null) {
                // A repeated id is added once per occurrence.
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Inserts at position; a null or out-of-range position appends.
     */
    public static <T> void addElement(List<T> list, Integer position, T element) {
        // list must not be null. A position equal to size adds at the end; with size 3, a position
        // of 5 or -1 also appends.
        if (position != null && position >= 0 && position <= list.size()) {
            list.add(position, element);
        } else {
            list.add(element);
        }
    }

    /**
     * The element at position, or null when the list is null or the position is null or out of
     * range.
     */
    public static <T> T getElement(List<T> list, Integer position) {
        // A null list, a null position or a position outside 0 to size-1 gives null.
        if (list == null || position == null || position < 0 || position >= list.size()) {
            return null;
        }
        return list.get(position);
    }
}
