/*
 * Marks a stored entity with an id that can be cloned; redeclaring clone here makes it public for
 * implementors.
 */
package ru.garmebex.processor.dto;

/**
 * A stored entity. It extends only IIdGet among the marker interfaces, so a cast to IId picks the
 * id check, and it is cloneable because edits are applied to a clone before saving.
 */
public interface IId extends IIdGet, Cloneable {
    Object clone() throws CloneNotSupportedException;
}
