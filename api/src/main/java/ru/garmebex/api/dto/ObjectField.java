package ru.garmebex.api.dto;

import java.io.Serializable;
import java.util.Objects;

import ru.garmebex.api.enumeration.ObjectType;

/**
 * A named, typed field of an {@link ObjectElement}.
 */
public class ObjectField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final ObjectType type;
    private final Object value;

    /**
     * The type is taken from the value's class; a null value or an unknown class is STRING.
     */
    public ObjectField(String name, Object value) {
        this(name, typeOf(value), value);
    }

    public ObjectField(String name, ObjectType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * The ObjectType of a value's class; STRING for null and for any class not listed.
     */
    public static ObjectType typeOf(Object value) {
        if (value instanceof Integer) return ObjectType.INTEGER;
        if (value instanceof Long) return ObjectType.LONG;
        if (value instanceof Number) return ObjectType.DOUBLE;
        if (value instanceof Boolean) return ObjectType.BOOLEAN;
        if (value instanceof byte[]) return ObjectType.BYTES;
        if (value instanceof ObjectArray) return ObjectType.OBJECT_ARRAY;
        if (value instanceof ObjectElement) return ObjectType.OBJECT_ELEMENT;
        return ObjectType.STRING;
    }

    public String getName() {
        return name;
    }

    public ObjectType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ObjectField)) return false;
        ObjectField that = (ObjectField) o;
        return Objects.equals(name, that.name) && type == that.type && Objects.deepEquals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, value instanceof byte[] ? java.util.Arrays.hashCode((byte[]) value) : value);
    }

    @Override
    public String toString() {
        return ObjectArray.json(name) + ":" + ObjectArray.json(value);
    }
}
