/*
 * JAXB-bound holder of one module configuration variable: the name it is found by, its value type
 * and the value itself, with fields bound directly. The value goes through XmlValueAdapter when
 * read or written, and getValue uses type to choose which form of an adapted value to return.
 */
package ru.garmebex.core.dto.xml.cfg;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.utils.xmladapter.XmlValueAdapter;

/**
 * Value of one configuration variable, found by the variable name. The value element carries its
 * xsi:type, so it reads back as the same Java type.
 */
@XmlRootElement(name = "variable")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleConfigurationVariableXml implements Serializable {

    private String name;
    private ValueType type;
    /**
     * XmlValueAdapter writes an ObjectArray as JSON text and reads JSON text back as a pair of the
     * text and the parsed value; getValue picks the part that fits type.
     */
    @XmlJavaTypeAdapter(XmlValueAdapter.class)
    private Object value;

    public ModuleConfigurationVariableXml(String name, ValueType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public ModuleConfigurationVariableXml() {
        // Used by JAXB, which fills the fields after construction; any element the XML leaves out
        // stays null.
        this(null, null, null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    /**
     * As in ContextSourceXml: for a parsed JSON pair, OBJECT_ARRAY gets the parsed value and any
     * other type the original text.
     */
    public Object getValue() {
        // Traced: a stored pair whose key is the text [1,2] gives the parsed array when type is
        // OBJECT_ARRAY, and the text [1,2] for any other type or a null type. A plain value is
        // returned as stored.
        return value instanceof Map.Entry ? (type == ValueType.OBJECT_ARRAY ? ((Map.Entry<?, ?>) value).getValue() : ((Map.Entry<?, ?>) value).getKey()) : value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
