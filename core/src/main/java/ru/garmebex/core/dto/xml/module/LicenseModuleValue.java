/*
 * JAXB-bound record for one typed value of a module's properties.xml: its name, type, text value,
 * sub-type, allowed values and per-locale descriptions. All of these are bound from fields, and
 * Lombok generates the accessors. Defaults come from the field initializers and the constructor,
 * so an element the XML omits keeps its default.
 */
package ru.garmebex.core.dto.xml.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.utils.xmladapter.MyMapAdapter;
import ru.garmebex.processor.enumeration.ModuleValueType;

/**
 * A named, typed value in a module's properties.xml: a default setting, an example setting or
 * variable, or an example message. The value is text, parsed into type by its reader, for example
 * {@code <value><name>step</name><type>INTEGER</type><value>1</value></value>}.
 */
@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseModuleValue implements Serializable {

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private ValueType type;

    /**
     * Kept as raw text; nothing here checks it against type or validValues.
     */
    @Getter
    @Setter
    private String value;

    @Getter
    @Setter
    private ModuleValueType subType;

    /**
     * Stored as validValues/value, one element per allowed value. Empty means any value.
     */
    @Getter
    @Setter
    @XmlElementWrapper(name = "validValues")
    @XmlElement(name = "value")
    private List<String> validValues = new ArrayList<>();

    /**
     * Locale to text, for example en to an English description.
     */
    @Getter
    @Setter
    @XmlJavaTypeAdapter(value = MyMapAdapter.class)
    private Map<String, String> description = new HashMap<>();

    /**
     * JAXB builds instances through this constructor, so these defaults apply to every element
     * the XML leaves out: type STRING and subType DEFAULT.
     */
    public LicenseModuleValue() {
        // Field initializers run before this body, so description and validValues are already
        // empty collections, not null, when the XML leaves them out.
        type = ValueType.STRING;
        subType = ModuleValueType.DEFAULT;
    }
}
