/*
 * Holds one execution context as read from or written to XML through JAXB field binding: a name
 * and type, name lists of nested, managed and following items, timing and trigger settings, a
 * logger level, an enable flag and a list of context sources. Both constructors go through the
 * full one, which swaps null arguments for defaults. An unmarshalled instance therefore starts
 * from those defaults and keeps them for any element the XML omits. Getters and setters pass
 * fields through as they are, with no defaults and no copies.
 */
package ru.garmebex.core.dto.xml.cfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

/**
 * Field access means JAXB reads and writes the private fields directly, so each field without an
 * annotation is bound to an element named like the field, and the getters and setters play no part
 * in binding.
 */
@XmlRootElement(name ="executionContext")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExecutionContextXml implements Serializable {

    /**
     * Fallback the constructor uses when no type is given; setType(null) does not apply it and
     * stores null.
     */
    public static final String DEFAULT_TYPE = "default";

    private String name;
    private String type;
    /**
     * Nested names sit inside an executionContextList wrapper; the inner element name
     * executionContext is also used by nextExecutionContextList and by the root element, and only
     * the wrapper tells them apart in the XML.
     */
    @XmlElementWrapper(name = "executionContextList")
    @XmlElement(name = "executionContext")
    private List<String> executionContexts;
    @XmlElementWrapper(name = "managedConfigurationList")
    @XmlElement(name = "managedConfiguration")
    private List<String> managedConfigurationList;
    @XmlElementWrapper(name = "nextExecutionContextList")
    @XmlElement(name = "executionContext")
    private List<String> nextExecutionContextList;
    private Integer maxWorkInterval;
    private TriggerType triggerType;
    private Integer systemTriggerInterval;
    private LoggerType loggerType;
    private Boolean enable;
    @XmlElementWrapper(name = "contextSources")
    @XmlElement(name = "contextSource")
    private List<ContextSourceXml> contextSources = new ArrayList<>();

    /**
     * Конструктор контекста выполнения
     * @param name - имя контекста
     * @param type - тип контекста
     * @param executionContexts - список вложенных контекстов
     * @param managedConfigurationList - список управляемых конфигураций
     * @param nextExecutionContextList - список следующих контекстов
     * @param maxWorkInterval - максимальное время работы контекста
     * @param triggerType - тип активации контекста
     * @param systemTriggerInterval - интервал системной активации
     * @param loggerType - уровень логгера
     * @param enable - признак того, что контекст включён
     * @param contextSources - список источников данных
     */
    public ExecutionContextXml(String name, String type, List<String> executionContexts, List<String> managedConfigurationList, List<String> nextExecutionContextList, Integer maxWorkInterval, TriggerType triggerType, Integer systemTriggerInterval, LoggerType loggerType, Boolean enable, List<ContextSourceXml> contextSources) {
        this.name = name;
        // Example: new ExecutionContextXml() yields type "default", empty name lists and sources,
        // loggerType INHERITED, and null for name, both intervals, triggerType and enable.
        this.type = type!= null ? type : DEFAULT_TYPE;
        // Non-null lists are stored as the same instances the caller passed, so later changes by
        // the caller show up here, and the getters hand out these live lists for in-place edits.
        this.executionContexts = executionContexts != null ? executionContexts : new ArrayList<>();
        this.managedConfigurationList = managedConfigurationList != null ? managedConfigurationList : new ArrayList<>();
        this.nextExecutionContextList = nextExecutionContextList != null ? nextExecutionContextList : new ArrayList<>();
        this.maxWorkInterval = maxWorkInterval;
        this.triggerType = triggerType;
        this.systemTriggerInterval = systemTriggerInterval;
        // A missing level becomes INHERITED here, while ModuleConfigurationXml falls back to INFO;
        // enable below gets no default and stays null when not given.
        this.loggerType = loggerType !=null ? loggerType : LoggerType.INHERITED;
        this.enable = enable;
        // A null argument, including the one from the no-arg constructor, becomes an empty
        // mutable list, as for the lists above.
        this.contextSources = contextSources != null ? contextSources : new ArrayList<>();
    }

    /**
     * Конструктор контекста выполнения (пустой)
     */
    public ExecutionContextXml() {
        // All eleven nulls route through the defaults above; JAXB needs this no-argument form to
        // create instances when unmarshalling.
        this(null, null, null, null, null, null, null, null, null, null, null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getExecutionContexts() {
        return executionContexts;
    }

    public void setExecutionContexts(List<String> executionContexts) {
        this.executionContexts = executionContexts;
    }

    public List<String> getManagedConfigurationList() {
        return managedConfigurationList;
    }

    public void setManagedConfigurationList(List<String> managedConfigurationList) {
        this.managedConfigurationList = managedConfigurationList;
    }

    public List<String> getNextExecutionContextList() {
        return nextExecutionContextList;
    }

    public void setNextExecutionContextList(List<String> nextExecutionContextList) {
        this.nextExecutionContextList = nextExecutionContextList;
    }

    public Integer getMaxWorkInterval() {
        return maxWorkInterval;
    }

    public void setMaxWorkInterval(Integer maxWorkInterval) {
        this.maxWorkInterval = maxWorkInterval;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public Integer getSystemTriggerInterval() {
        return systemTriggerInterval;
    }

    public void setSystemTriggerInterval(Integer systemTriggerInterval) {
        this.systemTriggerInterval = systemTriggerInterval;
    }

    public LoggerType getLoggerType() {
        return loggerType;
    }

    public void setLoggerType(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<ContextSourceXml> getContextSources() {
        return contextSources;
    }

    public void setContextSources(List<ContextSourceXml> contextSources) {
        this.contextSources = contextSources;
    }
}
