/*
 * JAXB adapter that turns a Map<String, String> into a MyMapType of MyMapEntryType key/value pairs
 * when writing, and back into a map when reading.
 */
package ru.garmebex.core.other.utils.xmladapter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a String map as a list of entry elements, for example
 * {@code <description><entry><key>en</key><value>text</value></entry></description>}.
 */
public class MyMapAdapter extends XmlAdapter<MyMapType, Map<String, String>> {

    /**
     * Entries keep their XML order. Entries without a key are skipped, and a later entry with the
     * same key replaces an earlier one.
     */
    @Override
    public Map<String, String> unmarshal(MyMapType v) {
        Map<String, String> result = new LinkedHashMap<>();
        // A null holder or entry list gives an empty map, never null.
        if (v == null || v.entry == null) {
            return result;
        }
        // An entry with a null value is kept, mapping its key to null.
        v.entry.stream()
                .filter(e -> e != null && e.key != null)
                .forEach(e -> result.put(e.key, e.value));
        return result;
    }

    @Override
    public MyMapType marshal(Map<String, String> v) {
        // A null map returns null, so no element is written; an empty map gives a holder with no
        // entries.
        if (v == null) {
            return null;
        }
        MyMapType result = new MyMapType();
        // Entries follow the map's own iteration order.
        v.forEach((key, value) -> result.entry.add(new MyMapEntryType(key, value)));
        return result;
    }

}
