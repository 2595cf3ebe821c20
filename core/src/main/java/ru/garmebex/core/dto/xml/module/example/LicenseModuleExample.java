/*
 * Describes one module usage example as an XML example element: its type, description texts,
 * settings, variables, sources with their actions, output messages, and counts of managed
 * execution contexts and configurations. PROPERTY access makes JAXB bind getter/setter pairs
 * rather than fields. That is why the collection fields have only lombok setters and hand-written
 * getters that carry the XML annotations.
 */
package ru.garmebex.core.dto.xml.module.example;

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

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.core.dto.xml.module.LicenseModuleValue;
import ru.garmebex.core.other.utils.xmladapter.MyMapAdapter;

@XmlRootElement(name = "example")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseModuleExample implements Serializable {

    @Getter
    @Setter
    private String type;

    @Setter
    private Map<String, String> description = new HashMap<>();

    @Setter
    private List<LicenseModuleValue> settings = new ArrayList<>();

    @Setter
    private List<LicenseModuleValue> variables = new ArrayList<>();

    @Setter
    private List<LicenseModuleExampleSource> sources = new ArrayList<>();

    @Setter
    private List<LicenseModuleValue> output = new ArrayList<>();

    @Getter
    @Setter
    private int countManagedExecutionContexts;

    @Getter
    @Setter
    private int countManagedConfigurations;

    /**
     * Sets both counts to 0, the value they keep when the countEC or countC attribute is absent.
     */
    public LicenseModuleExample() {
        countManagedExecutionContexts = 0;
        countManagedConfigurations = 0;
    }

    /**
     * Maps type to attribute t through this TypeAttr getter/setter pair.
     */
    @XmlAttribute(name = "t")
    public String getTypeAttr() {
        return type;
    }
    public void setTypeAttr(String type) {
        this.type = type;
    }

    /**
     * The map is converted by MyMapAdapter; this getter and the lombok setter form the bound
     * property.
     */
    @XmlJavaTypeAdapter(value = MyMapAdapter.class)
    public Map<String, String> getDescription() {
        return description;
    }

    /**
     * Written as a settings wrapper with one setting element per value.
     */
    @XmlElementWrapper(name = "settings")
    @XmlElement(name = "setting")
    public List<LicenseModuleValue> getSettings() {
        return settings;
    }

    @XmlElementWrapper(name = "variables")
    @XmlElement(name = "variable")
    public List<LicenseModuleValue> getVariables() {
        return variables;
    }

    @XmlElementWrapper(name = "sources")
    @XmlElement(name = "source")
    public List<LicenseModuleExampleSource> getSources() {
        return sources;
    }

    /**
     * Output entries appear as message elements inside an output wrapper.
     */
    @XmlElementWrapper(name = "output")
    @XmlElement(name = "message")
    public List<LicenseModuleValue> getOutput() {
        return output;
    }

    /**
     * The countEC attribute, backed by countManagedExecutionContexts.
     */
    @XmlAttribute(name = "countEC")
    public int getCountManagedExecutionContextsAttr() {
        return countManagedExecutionContexts;
    }

    public void setCountManagedExecutionContextsAttr(int countManagedExecutionContexts) {
        this.countManagedExecutionContexts = countManagedExecutionContexts;
    }

    /**
     * The countC attribute for countManagedConfigurations, following the countEC pattern.
     */
    @XmlAttribute(name = "countC")
    public int getCountManagedConfigurationsAttr() {
        return countManagedConfigurations;
    }

    public void setCountManagedConfigurationsAttr(int countManagedConfigurations) {
        this.countManagedConfigurations = countManagedConfigurations;
    }
}
