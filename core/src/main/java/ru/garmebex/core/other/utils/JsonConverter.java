/*
 * Parses JSON text into the program's value classes with an org.json JSONTokener. fromJson reads
 * one value and checks that nothing follows it. readValue picks readObject, readArray or the
 * tokener's own scalar reading from the first non-space character, and both container readers call
 * readValue again for every member. An array is typed only after all its items are read; convert
 * then turns each number into that type, and toJava maps the tokener's number classes and JSON
 * null. Writing goes back through ObjectArray.toString().
 */
package ru.garmebex.core.other.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ObjectType;

/**
 * JSON text of values. A JSON array is an ObjectArray and a JSON object an ObjectElement; both
 * write their own JSON text through toString(), so only reading is done here.
 */
public class JsonConverter {

    /**
     * Static methods only, so no instance is ever made.
     */
    private JsonConverter() {
    }

    /**
     * Reads one JSON value: an array gives an ObjectArray, an object an ObjectElement (fields in
     * the order of the text), a scalar its Java value, null gives null. Text after the value
     * throws org.json.JSONException.
     * <p>
     * The element type of an array comes from its first element: integral numbers are INTEGER, or
     * LONG when out of int range, other numbers DOUBLE, booleans BOOLEAN, objects OBJECT_ELEMENT,
     * arrays OBJECT_ARRAY and anything else STRING. An empty array is STRING. Numbers further on
     * are converted to a numeric element type, so [1, 2.5] holds the integers 1 and 2.
     */
    public static Object fromJson(String json) {
        JSONTokener tokener = new JSONTokener(json);
        Object value = readValue(tokener);
        // nextClean returns 0 at the end of the input, so any non-space text after the value, as
        // in "[1] x", fails here instead of being ignored.
        if (tokener.nextClean() != 0) {
            throw tokener.syntaxError("Unexpected text after the JSON value");
        }
        return value;
    }

    public static String toJson(ObjectArray array) {
        // Null gives null; otherwise the array's own toString() is the text, so a round trip
        // through fromJson depends on that output.
        return array != null ? array.toString() : null;
    }

    /**
     * Objects and arrays are read here rather than by JSONObject/JSONArray, because JSONObject
     * does not keep the order of fields and ObjectElement does. Scalars are left to the tokener.
     */
    private static Object readValue(JSONTokener tokener) {
        char c = tokener.nextClean();
        if (c == '{') {
            return readObject(tokener);
        }
        if (c == '[') {
            return readArray(tokener);
        }
        // back() returns the peeked character, so nextValue sees the whole scalar, e.g. the
        // opening quote of a string or the 't' of true.
        tokener.back();
        return toJava(tokener.nextValue());
    }

    private static ObjectElement readObject(JSONTokener tokener) {
        ObjectElement element = new ObjectElement();
        // An empty object is recognised first; otherwise back() returns the character so the key
        // loop below reads it.
        if (tokener.nextClean() == '}') {
            return element;
        }
        tokener.back();
        while (true) {
            // Only double-quoted keys are accepted, so both {'a':1} and the trailing comma in
            // {"a":1,} fail here.
            if (tokener.nextClean() != '"') {
                throw tokener.syntaxError("A JSON object key must be a string");
            }
            String name = tokener.nextString('"');
            if (tokener.nextClean() != ':') {
                throw tokener.syntaxError("Expected ':' after a key");
            }
            // Fields are appended, not replaced, so a duplicate key is kept twice, each in its
            // text order.
            element.getFields().add(new ObjectField(name, readValue(tokener)));
            char c = tokener.nextClean();
            if (c == '}') {
                return element;
            }
            if (c != ',') {
                throw tokener.syntaxError("Expected ',' or '}'");
            }
        }
    }

    private static ObjectArray readArray(JSONTokener tokener) {
        List<Object> items = new ArrayList<>();
        // An empty array is recognised first; otherwise back() returns the character so the first
        // item is read whole.
        if (tokener.nextClean() != ']') {
            tokener.back();
            while (true) {
                items.add(readValue(tokener));
                char c = tokener.nextClean();
                if (c == ']') {
                    break;
                }
                if (c != ',') {
                    throw tokener.syntaxError("Expected ',' or ']'");
                }
            }
        }
        // The first item alone sets the type; a later item of another kind, e.g. a string after
        // numbers, is kept as read.
        ObjectType type = items.isEmpty() ? ObjectType.STRING : ObjectField.typeOf(items.get(0));
        List<Object> converted = new ArrayList<>(items.size());
        for (Object item : items) {
            converted.add(convert(item, type));
        }
        return new ObjectArray(converted, type);
    }

    /**
     * Only Number values change, and only for the three numeric types; for any other type every
     * item comes back as read. For LONG, [3000000000, 1] gives 3000000000L and 1L.
     */
    private static Object convert(Object value, ObjectType type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            switch (type) {
                case INTEGER:
                    return number.intValue();
                case LONG:
                    return number.longValue();
                case DOUBLE:
                    return number.doubleValue();
                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Maps the tokener's scalar values to the value classes: integral numbers become Integer or
     * Long (beyond long range Double), decimals Double, JSONObject.NULL null.
     */
    private static Object toJava(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof BigInteger) {
            BigInteger big = (BigInteger) value;
            // A BigInteger of fewer than 64 bits fits a long; 2^63, which has 64 bits, becomes a
            // Double of about 9.22e18 and keeps only its leading digits.
            return big.bitLength() < 64 ? (Object) big.longValue() : (Object) big.doubleValue();
        }
        if (value instanceof BigDecimal || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        // Longs within int range narrow to Integer, so 5 read as a Long becomes Integer 5, while
        // 5000000000 stays a Long.
        if (value instanceof Long && (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE) {
            return ((Long) value).intValue();
        }
        // Strings, Booleans and Integers come back as the tokener gave them.
        return value;
    }
}
