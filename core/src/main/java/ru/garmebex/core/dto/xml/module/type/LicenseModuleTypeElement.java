/*
 * Describes one node in a module type's element tree for JAXB XML binding, recursive because both
 * elements and output hold more nodes of this class. The full constructor gives type, count,
 * optional, description and both lists defaults when passed null. The value, check and
 * count-source fields are left as given. The no-arg constructor used by JAXB delegates with all
 * nulls, so missing XML data falls back to those defaults. Paired `*Attr` accessors expose the
 * same fields under short attribute names.
 */
package ru.garmebex.core.dto.xml.module.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.utils.xmladapter.MyMapAdapter;
import ru.garmebex.remote.api.enumeration.ElementType;

/**
 * Bound as root element "element", the same name used for nested entries in the elements and
 * output wrappers.
 */
@XmlRootElement(name = "element")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseModuleTypeElement implements Serializable {

    private ElementType type;

    private Integer count;

    private Boolean optional;

    private Map<String, String> description;

    private List<LicenseModuleTypeElement> elements;

    private ValueType valueType;

    private String value;

    /**
     * These five fields have no default and stay null unless set or present in the XML.
     */
    private Integer checkValueId;

    private String checkSetting;

    private Integer countValueId;

    private String countSetting;

    private Integer countStatic;

    private List<LicenseModuleTypeElement> output;


    /**
     * For example, all-null arguments give type ElementType.VALUE, count 1, optional false, an
     * empty description map and empty elements and output lists. valueType, value and the
     * check/count fields remain null. Non-null lists and maps are kept by reference, not copied.
     */
    public LicenseModuleTypeElement(ElementType type, Integer count, Boolean optional, Map<String, String> description, List<LicenseModuleTypeElement> elements, ValueType valueType, String value, Integer checkValueId, String checkSetting, Integer countValueId, String countSetting, Integer countStatic, List<LicenseModuleTypeElement> output) {
        this.type = (type != null) ? type : ElementType.VALUE;
        this.count = (count != null) ? count : 1;
        this.optional = (optional != null) ? optional : false;
        this.description = (description != null) ? description : new HashMap<>();
        this.elements = (elements != null) ? elements : new ArrayList<>();
        this.valueType = valueType;
        this.value = value;
        this.checkValueId = checkValueId;
        this.checkSetting = checkSetting;
        this.countValueId = countValueId;
        this.countSetting = countSetting;
        this.countStatic = countStatic;
        this.output = (output != null) ? output : new ArrayList<>();
    }

    /**
     * Needed by JAXB for unmarshalling. It applies the constructor defaults before any attribute
     * or child is read.
     */
    public LicenseModuleTypeElement() {
        this(null,null,null,null,null,null,null,null,null,null,null,null,null);
    }

    public ElementType getType() {
        return type;
    }

    /**
     * No default here: setting null leaves type null, unlike the constructor.
     */
    public void setType(ElementType type) {
        this.type = type;
    }

    /**
     * Attribute "t" for the same type field as getType.
     */
    @XmlAttribute(name = "t")
    public ElementType getTypeAttr() {
        return type;
    }

    public void setTypeAttr(ElementType type) {
        this.type = type;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * Attribute "c"; 1 when built through a constructor and not overwritten.
     */
    @XmlAttribute(name = "c")
    public Integer getCountAttr() {
        return count;
    }

    public void setCountAttr(Integer count) {
        this.count = count;
    }

    public Boolean getOptional() {
        return optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    /**
     * Attribute "o"; false by constructor default.
     */
    @XmlAttribute(name = "o")
    public Boolean getOptionalAttr() {
        return optional;
    }

    public void setOptionalAttr(Boolean optional) {
        this.optional = optional;
    }

    @XmlJavaTypeAdapter(MyMapAdapter.class)
    public Map<String, String> getDescription() {
        return description;
    }

    public void setDescription(Map<String, String> description) {
        this.description = description;
    }

    /**
     * Child nodes under an "elements" wrapper, each one another LicenseModuleTypeElement, so the
     * depth is limited only by the input.
     */
    @XmlElementWrapper(name = "elements")
    @XmlElement(name = "element")
    public List<LicenseModuleTypeElement> getElements() {
        return elements;
    }

    public void setElements(List<LicenseModuleTypeElement> elements) {
        this.elements = elements;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * Attribute "vt" for the same valueType field.
     */
    @XmlAttribute(name = "vt")
    public ValueType getValueTypeAttr() {
        return valueType;
    }

    public void setValueTypeAttr(ValueType valueType) {
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Attribute "v" for the same value field.
     */
    @XmlAttribute(name = "v")
    public String getValueAttr() {
        return value;
    }

    public void setValueAttr(String value) {
        this.value = value;
    }

    /**
     * The check and count accessors have no Attr pair. Under PROPERTY access they bind as child
     * elements named after each property.
     */
    public Integer getCheckValueId() {
        return checkValueId;
    }

    public void setCheckValueId(Integer checkValueId) {
        this.checkValueId = checkValueId;
    }

    public String getCheckSetting() {
        return checkSetting;
    }

    public void setCheckSetting(String checkSetting) {
        this.checkSetting = checkSetting;
    }

    public Integer getCountValueId() {
        return countValueId;
    }

    public void setCountValueId(Integer countValueId) {
        this.countValueId = countValueId;
    }

    public String getCountSetting() {
        return countSetting;
    }

    public void setCountSetting(String countSetting) {
        this.countSetting = countSetting;
    }

    public Integer getCountStatic() {
        return countStatic;
    }

    public void setCountStatic(Integer countStatic) {
        this.countStatic = countStatic;
    }

    /**
     * Output nodes use the same "element" name as the elements list, but inside an "output"
     * wrapper.
     */
    @XmlElementWrapper(name = "output")
    @XmlElement(name = "element")
    public List<LicenseModuleTypeElement> getOutput() {
        return output;
    }

    public void setOutput(List<LicenseModuleTypeElement> output) {
        this.output = output;
    }
}
