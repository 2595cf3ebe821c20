/*
 * Holds one module type read from or written to XML through JAXB: a type key, a description map,
 * minimum/maximum counts for sources, managed execution contexts and managed configurations, and
 * three lists of LicenseModuleTypeElement trees. The full constructor replaces every null argument
 * with a default, and the no-arg constructor routes through it, so JAXB-created instances start
 * from the same defaults. Access is by property, so each getter/setter pair is bound. Each `*Attr`
 * pair writes the same field as its plain pair, giving it a short XML attribute name.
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

import ru.garmebex.core.other.utils.xmladapter.MyMapAdapter;

/**
 * Bound as the root element "type"; PROPERTY access makes JAXB go through the accessors below
 * rather than the fields.
 */
@XmlRootElement(name = "type")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseModuleType implements Serializable {

    /**
     * Shared by getType/setType and getTypeAttr/setTypeAttr, so both pairs read and write this one
     * value.
     */
    private String type;

    private Map<String,String> description;

    /**
     * The three min/max pairs are stored as given. Nothing in this class compares a minimum with
     * its maximum.
     */
    private Integer minCountSources;

    private Integer maxCountSources;

    private Integer minCountManagedExecutionContexts;

    private Integer maxCountManagedExecutionContexts;

    private Integer minCountManagedConfigurations;

    private Integer maxCountManagedConfigurations;

    /**
     * The three lists share one element type. Each entry can nest further elements, so each list
     * is the root of a tree.
     */
    private List<LicenseModuleTypeElement> sources;

    private List<LicenseModuleTypeElement> output;

    private List<LicenseModuleTypeElement> ecs;

    /**
     * Null arguments become defaults: an empty HashMap, 0 for each count and an empty ArrayList
     * for each list. For example, passing null for maxCountSources and a two-item list for sources
     * gives maxCountSources 0 and the caller's own list object, so later changes to that list show
     * here.
     */
    public LicenseModuleType(String type, Map<String, String> description, Integer minCountSources, Integer maxCountSources, Integer minCountManagedExecutionContexts, Integer maxCountManagedExecutionContexts, Integer minCountManagedConfigurations, Integer maxCountManagedConfigurations, List<LicenseModuleTypeElement> sources, List<LicenseModuleTypeElement> output, List<LicenseModuleTypeElement> ecs) {
        this.type = type;
        this.description = (description != null) ? description : new HashMap<>();
        this.minCountSources = (minCountSources != null) ? minCountSources : 0;
        this.maxCountSources = (maxCountSources != null) ? maxCountSources : 0;
        this.minCountManagedExecutionContexts = (minCountManagedExecutionContexts != null) ? minCountManagedExecutionContexts : 0;
        this.maxCountManagedExecutionContexts = (maxCountManagedExecutionContexts != null) ? maxCountManagedExecutionContexts : 0;
        this.minCountManagedConfigurations = (minCountManagedConfigurations != null) ? minCountManagedConfigurations : 0;
        this.maxCountManagedConfigurations = (maxCountManagedConfigurations != null) ? maxCountManagedConfigurations : 0;
        this.sources = (sources != null) ? sources : new ArrayList<>();
        this.output = (output != null) ? output : new ArrayList<>();
        this.ecs = (ecs != null) ? ecs : new ArrayList<>();
    }


    /**
     * JAXB needs a no-arg constructor. Delegating with all nulls means an unmarshalled instance
     * keeps 0 counts and empty collections for anything the XML omits.
     */
    public LicenseModuleType() {
        this(null,null,null,null,null,null,null,null,null,null,null);
    }


    /**
     * Under PROPERTY access this unannotated pair is also bound, as a child element named after
     * the property.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Same field as getType, written as the short attribute "t".
     */
    @XmlAttribute(name = "t")
    public String getTypeAttr() {
        return type;
    }

    public void setTypeAttr(String type) {
        this.type = type;
    }


    /**
     * The map is converted by MyMapAdapter on the way in and out instead of being bound directly.
     */
    @XmlJavaTypeAdapter(MyMapAdapter.class)
    public Map<String, String> getDescription() {
        return description;
    }

    /**
     * Unlike the constructor, setters apply no default, so passing null leaves the field null.
     */
    public void setDescription(Map<String, String> description) {
        this.description = description;
    }

    public Integer getMinCountSources() {
        return minCountSources;
    }

    public void setMinCountSources(Integer minCountSources) {
        this.minCountSources = minCountSources;
    }

    /**
     * Attribute "minS" for minCountSources; it reads the same field as getMinCountSources.
     */
    @XmlAttribute(name = "minS")
    public Integer getMinCountSourcesAttr() {
        return minCountSources;
    }

    public void setMinCountSourcesAttr(Integer minCountSources) {
        this.minCountSources = minCountSources;
    }

    public Integer getMaxCountSources() {
        return maxCountSources;
    }

    public void setMaxCountSources(Integer maxCountSources) {
        this.maxCountSources = maxCountSources;
    }

    /**
     * Attribute "maxS" for maxCountSources.
     */
    @XmlAttribute(name = "maxS")
    public Integer getMaxCountSourcesAttr() {
        return maxCountSources;
    }

    public void setMaxCountSourcesAttr(Integer maxCountSources) {
        this.maxCountSources = maxCountSources;
    }

    public Integer getMinCountManagedExecutionContexts() {
        return minCountManagedExecutionContexts;
    }

    public void setMinCountManagedExecutionContexts(Integer minCountManagedExecutionContexts) {
        this.minCountManagedExecutionContexts = minCountManagedExecutionContexts;
    }

    /**
     * Attribute "minEC" for minCountManagedExecutionContexts.
     */
    @XmlAttribute(name = "minEC")
    public Integer getMinCountManagedExecutionContextsAttr() {
        return minCountManagedExecutionContexts;
    }

    public void setMinCountManagedExecutionContextsAttr(Integer minCountManagedExecutionContexts) {
        this.minCountManagedExecutionContexts = minCountManagedExecutionContexts;
    }

    public Integer getMaxCountManagedExecutionContexts() {
        return maxCountManagedExecutionContexts;
    }

    public void setMaxCountManagedExecutionContexts(Integer maxCountManagedExecutionContexts) {
        this.maxCountManagedExecutionContexts = maxCountManagedExecutionContexts;
    }

    /**
     * Attribute "maxEC" for maxCountManagedExecutionContexts.
     */
    @XmlAttribute(name = "maxEC")
    public Integer getMaxCountManagedExecutionContextsAttr() {
        return maxCountManagedExecutionContexts;
    }

    public void setMaxCountManagedExecutionContextsAttr(Integer maxCountManagedExecutionContexts) {
        this.maxCountManagedExecutionContexts = maxCountManagedExecutionContexts;
    }

    public Integer getMinCountManagedConfigurations() {
        return minCountManagedConfigurations;
    }

    public void setMinCountManagedConfigurations(Integer minCountManagedConfigurations) {
        this.minCountManagedConfigurations = minCountManagedConfigurations;
    }

    public Integer getMinCountManagedConfigurationsAttr() {
        return minCountManagedConfigurations;
    }

    @XmlAttribute(name = "minC")
    public void setMinCountManagedConfigurationsAttr(Integer minCountManagedConfigurations) {
        this.minCountManagedConfigurations = minCountManagedConfigurations;
    }

    public Integer getMaxCountManagedConfigurations() {
        return maxCountManagedConfigurations;
    }

    public void setMaxCountManagedConfigurations(Integer maxCountManagedConfigurations) {
        this.maxCountManagedConfigurations = maxCountManagedConfigurations;
    }

    /**
     * Attribute "maxC" for maxCountManagedConfigurations.
     */
    @XmlAttribute(name = "maxC")
    public Integer getMaxCountManagedConfigurationsAttr() {
        return maxCountManagedConfigurations;
    }

    public void setMaxCountManagedConfigurationsAttr(Integer maxCountManagedConfigurations) {
        this.maxCountManagedConfigurations = maxCountManagedConfigurations;
    }

    /**
     * Written as a "sources" wrapper with one "source" child per entry. An empty list, the
     * constructor default, still yields a list rather than null when read back.
     */
    @XmlElementWrapper(name = "sources")
    @XmlElement(name = "source")
    public List<LicenseModuleTypeElement> getSources() {
        return sources;
    }

    public void setSources(List<LicenseModuleTypeElement> sources) {
        this.sources = sources;
    }

    /**
     * Written as an "output" wrapper holding "element" children.
     */
    @XmlElementWrapper(name = "output")
    @XmlElement(name = "element")
    public List<LicenseModuleTypeElement> getOutput() {
        return output;
    }

    public void setOutput(List<LicenseModuleTypeElement> output) {
        this.output = output;
    }

    /**
     * Written as an "ecs" wrapper holding "ec" children.
     */
    @XmlElementWrapper(name = "ecs")
    @XmlElement(name = "ec")
    public List<LicenseModuleTypeElement> getEcs() {
        return ecs;
    }

    /**
     * Stores the given reference, which may be null.
     */
    public void setEcs(List<LicenseModuleTypeElement> ecs) {
        this.ecs = ecs;
    }
}
