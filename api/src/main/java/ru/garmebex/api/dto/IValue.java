package ru.garmebex.api.dto;

import java.io.Serializable;

import ru.garmebex.api.enumeration.ValueType;

/**
 * A typed value: the pair (type, value).
 */
public interface IValue extends Serializable {
    ValueType getType();

    Object getValue();
}
