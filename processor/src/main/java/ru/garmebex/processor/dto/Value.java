/*
 * Holds one typed value as its stored bytes plus a decoded object that is filled lazily. Writers
 * use setValueObject, which encodes with toBytes before touching any field. Readers use getValue,
 * which decodes with fromBytes only while the cache is empty. setData and deserialization leave
 * the cache empty, so the bytes decide the value there. OBJECT_ARRAY values need setJsonFunctions
 * to have run first, or encoding and decoding throw IllegalStateException.
 */
package ru.garmebex.processor.dto;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.ValueType;

/**
 * A typed value kept as bytes, the form in which it is stored. The decoded object is cached, so
 * getValue decodes at most once per change. This class also owns the byte format of every
 * ValueType (toBytes/fromBytes):
 * STRING UTF-8; INTEGER 4 bytes and LONG 8 bytes, big-endian; DOUBLE 8 bytes IEEE 754; BOOLEAN one
 * byte, 1 or 0; BYTES unchanged; OBJECT_ARRAY the UTF-8 of its JSON text. The JSON conversion
 * functions are installed once by the processor (setJsonFunctions).
 */
public abstract class Value implements IValue, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Volatile so that a pair installed by one thread is seen by every thread that encodes or
     * decodes afterwards; both are null until setJsonFunctions runs.
     */
    private static volatile Function<String, Object> fromJson;
    private static volatile Function<ObjectArray, String> toJson;

    private ValueType type;
    /**
     * The encoded form, as produced by toBytes for type; this is the part that is serialized and
     * stored.
     */
    private byte[] data;
    /**
     * The decoded (or not yet encoded) object. Not serialized: after deserialization it is decoded
     * again from data.
     */
    private transient Object dataObjectCache;

    protected Value() {
    }

    /**
     * Installs the JSON conversion used for OBJECT_ARRAY values.
     */
    public static void setJsonFunctions(Function<String, Object> fromJson, Function<ObjectArray, String> toJson) {
        Value.fromJson = fromJson;
        Value.toJson = toJson;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    /**
     * Changes only the type tag; the stored bytes are not converted.
     */
    public void setType(ValueType type) {
        // A later getValue with an empty cache decodes the old bytes under the new type, e.g. four
        // INTEGER bytes read as LONG throw BufferUnderflowException.
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Sets the stored bytes and drops the cached object, so the next getValue decodes them with
     * the current type.
     */
    public void setData(byte[] data) {
        this.data = data;
        this.dataObjectCache = null;
    }

    /**
     * Sets the cached object only. The bytes are left as they are until they are produced
     * explicitly (setData or a setValueObject call).
     */
    public void setDataObjectCache(Object dataObjectCache) {
        this.dataObjectCache = dataObjectCache;
    }

    /**
     * The cached object, or else the stored bytes decoded with the current type.
     */
    @Override
    public Object getValue() {
        // With null data the cache stays empty and null is returned on every call; the cache is
        // filled only from non-null bytes.
        if (dataObjectCache == null && data != null) {
            dataObjectCache = fromBytes(type, data);
        }
        return dataObjectCache;
    }

    /**
     * Sets type and value; the value is encoded at once, so a value that does not fit the type
     * throws here and leaves this object unchanged.
     */
    public void setValueObject(ValueType type, Object value) {
        // Encoding comes first, so an IllegalArgumentException, an ArithmeticException (int
        // overflow) or an IllegalStateException (JSON not installed) from toBytes is thrown before
        // any field is assigned.
        byte[] bytes = toBytes(type, value);
        this.type = type;
        this.data = bytes;
        // The caller's own object is cached, so a Float set here reads back as that Float; after
        // setData or deserialization the same bytes decode to a Double.
        this.dataObjectCache = value;
    }

    /**
     * Sets the value with the type taken from its class (see typeOf); a null value keeps the type.
     */
    public void setValueObject(Object value) {
        // For a null value, toBytes returns null before it checks the type, so a null current type
        // is accepted and data becomes null.
        setValueObject(value != null ? typeOf(value) : type, value);
    }

    /**
     * Copies type and value of another value.
     */
    public void setValueObject(Value value) {
        this.type = value.type;
        // The bytes are copied, but the cached object is the same reference as in the source
        // value.
        this.data = value.data != null ? value.data.clone() : null;
        this.dataObjectCache = value.dataObjectCache;
    }

    /**
     * The clone gets its own copy of the bytes.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone already copies type and the cache reference; only data needs a new array.
        Value value = (Value) super.clone();
        value.data = data != null ? data.clone() : null;
        return value;
    }

    /**
     * The ValueType of a value's class: String, Integer, Long, Double or Float, Boolean, byte[] and
     * ObjectArray. Other classes throw IllegalArgumentException.
     */
    public static ValueType typeOf(Object value) {
        // value must be non-null, because the final line calls getClass. Short and Byte reach the
        // exception here even though toBytes accepts them for INTEGER and LONG.
        if (value instanceof String) return ValueType.STRING;
        if (value instanceof Integer) return ValueType.INTEGER;
        if (value instanceof Long) return ValueType.LONG;
        if (value instanceof Double || value instanceof Float) return ValueType.DOUBLE;
        if (value instanceof Boolean) return ValueType.BOOLEAN;
        if (value instanceof byte[]) return ValueType.BYTES;
        if (value instanceof ObjectArray) return ValueType.OBJECT_ARRAY;
        throw new IllegalArgumentException("no value type for " + value.getClass().getName());
    }

    /**
     * Encodes a value of the given type; null stays null. Integral numbers are accepted for INTEGER
     * (if in range) and LONG, any number for DOUBLE; any other mismatch throws
     * IllegalArgumentException.
     */
    public static byte[] toBytes(ValueType type, Object value) {
        if (value == null) {
            return null;
        }
        if (type == null) {
            throw new IllegalArgumentException("value type is null");
        }
        switch (type) {
            case STRING:
                if (value instanceof CharSequence) return value.toString().getBytes(StandardCharsets.UTF_8);
                break;
            case INTEGER:
                // Math.toIntExact throws ArithmeticException outside the int range, e.g. Long
                // 3000000000; 258 encodes as the bytes 00 00 01 02.
                if (isIntegral(value)) return ByteBuffer.allocate(Integer.BYTES).putInt(Math.toIntExact(((Number) value).longValue())).array();
                break;
            case LONG:
                // Integer, Short and Byte widen through longValue, so 1 becomes seven zero bytes
                // followed by 01.
                if (isIntegral(value)) return ByteBuffer.allocate(Long.BYTES).putLong(((Number) value).longValue()).array();
                break;
            case DOUBLE:
                // Any Number is converted through doubleValue, so a Float 0.1f is stored as the
                // double nearest that float, not as 0.1.
                if (value instanceof Number) return ByteBuffer.allocate(Double.BYTES).putDouble(((Number) value).doubleValue()).array();
                break;
            case BOOLEAN:
                if (value instanceof Boolean) return new byte[]{(byte) ((Boolean) value ? 1 : 0)};
                break;
            case BYTES:
                // The caller's array becomes the stored bytes; it is not copied.
                if (value instanceof byte[]) return (byte[]) value;
                break;
            case OBJECT_ARRAY:
                // json throws IllegalStateException here if setJsonFunctions has not run.
                if (value instanceof ObjectArray) return json(toJson).apply((ObjectArray) value).getBytes(StandardCharsets.UTF_8);
                break;
        }
        // Every case whose class check fails breaks out of the switch and ends up here, instead of
        // returning.
        throw new IllegalArgumentException(String.format("%s is not a %s value", value.getClass().getName(), type));
    }

    /**
     * Decodes bytes written by toBytes; null stays null.
     */
    public static Object fromBytes(ValueType type, byte[] data) {
        if (data == null) {
            return null;
        }
        if (type == null) {
            throw new IllegalArgumentException("value type is null");
        }
        switch (type) {
            case STRING:
                return new String(data, StandardCharsets.UTF_8);
            case INTEGER:
                // ByteBuffer reads the leading bytes: an array shorter than the type's width
                // throws BufferUnderflowException, and a longer one has its tail ignored.
                return ByteBuffer.wrap(data).getInt();
            case LONG:
                return ByteBuffer.wrap(data).getLong();
            case DOUBLE:
                return ByteBuffer.wrap(data).getDouble();
            case BOOLEAN:
                // An empty array reads as false and any non-zero first byte as true, e.g. {2}
                // decodes to true.
                return data.length > 0 && data[0] != 0;
            case BYTES:
                // The stored array itself is returned, so for BYTES getValue and getData hand out
                // the same array.
                return data;
            case OBJECT_ARRAY:
                return json(fromJson).apply(new String(data, StandardCharsets.UTF_8));
            default:
                // Reached only by a ValueType constant that has no case above.
                throw new IllegalArgumentException("unknown value type " + type);
        }
    }

    /**
     * Float, Double and other Number classes are excluded, so 2.0 is refused for INTEGER and LONG
     * rather than truncated.
     */
    private static boolean isIntegral(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
    }

    /**
     * Generic so that one null check serves both function fields and returns each with its own
     * type.
     */
    private static <T> T json(T function) {
        if (function == null) {
            throw new IllegalStateException("JSON functions are not installed");
        }
        return function;
    }
}
