/*
 * Key/value holder that JAXB fills and reads through its public fields.
 */
package ru.garmebex.core.other.utils.xmladapter;

/**
 * One map entry in XML: an entry element holding a key element and a value element, the same
 * shape JAXB writes for an unadapted Map.
 */
public class MyMapEntryType {

    public String key;

    public String value;

    /**
     * JAXB creates instances through this no-argument constructor when reading.
     */
    public MyMapEntryType() {
    }

    public MyMapEntryType(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
