/*
 * A JAXB adapter for values of any type. When writing, it turns an ObjectArray into JSON text
 * through JsonConverter and passes any other value through unchanged. When reading, it tries to
 * parse strings that look like JSON.
 */
package ru.garmebex.core.other.utils.xmladapter;

import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.core.other.utils.JsonConverter;

public class XmlValueAdapter extends XmlAdapter<Object, Object> {
    @Override
    public Object unmarshal(Object v) {
        if(v instanceof String) {
            String str = ((String) v).trim();
            // Only strings wrapped in [] or {} after trimming are tried; for example " [1,2] "
            // qualifies, while "a[1]" is returned as it is.
            if ((str.startsWith("[") && str.endsWith("]")) || (str.startsWith("{") && str.endsWith("}"))) {
                try {
                    // Returns an entry that pairs the untrimmed original string with the parsed
                    // value. If parsing throws, the exception is dropped and the raw string is
                    // returned below.
                    return Map.entry((String) v, JsonConverter.fromJson(str));
                } catch (Exception ignored) {
                }
            }
        }
        return v;
    }

    @Override
    public Object marshal(Object v) {
        return v instanceof ObjectArray ? JsonConverter.toJson((ObjectArray) v) : v;
    }
}
