/*
 * Describes one module configuration for XML binding via JAXB field access. It records which
 * module definition and version it uses, a name and description, settings and variables, a drawing
 * shape, buffering and save-period values, logging switches, an enable flag, and the execution
 * contexts it owns, each written as a nested ExecutionContextXml. The no-arg constructor delegates
 * to the full one, which fills defaults for null arguments. A fresh or unmarshalled instance is
 * therefore enabled, logs at INFO, logs errors, generates system data and carries version 1.0.0
 * unless the XML says otherwise.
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

import ru.garmebex.core.dto.xml.graphics.ShapeXml;
import ru.garmebex.processor.enumeration.LoggerType;

/**
 * Settings, variables and executionContexts each sit inside a wrapper element with singular item
 * names; every other field maps to an element named like the field.
 */
@XmlRootElement(name ="configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleConfigurationXml implements Serializable {

    private String moduleDefinition;
    private String moduleDefinitionVersion;
    private String name;
    private String description;
    @XmlElementWrapper(name = "settings")
    @XmlElement(name = "setting")
    private List<ModuleConfigurationSettingXml> settings;
    @XmlElementWrapper(name = "variables")
    @XmlElement(name = "variable")
    private List<ModuleConfigurationVariableXml> variables;
    private ShapeXml shape;
    private Long dataSavePeriod;
    private Long bufferSize;
    private Long threadBufferSize;
    private Boolean generateSystemData;
    private LoggerType loggerType;
    private Boolean logErrors;
    private Boolean enable;
    /**
     * Each item is a full execution context element, so that context's own inner executionContext
     * names sit one level deeper, inside executionContextList or nextExecutionContextList.
     */
    @XmlElementWrapper(name = "executionContexts")
    @XmlElement(name = "executionContext")
    private List<ExecutionContextXml> executionContexts;

    /**
     * Конструктор конфигурации
     * @param moduleDefinition - дефиниция модуля
     * @param moduleDefinitionVersion - версия дефиниции модуля
     * @param name - имя конфигурации
     * @param description - описание конфигурации
     * @param settings - список настроек
     * @param variables - список переменных
     * @param shape - фигура отрисовки
     * @param dataSavePeriod - период записи данных
     * @param bufferSize - размер буфера
     * @param threadBufferSize - размер буфера потока
     * @param loggerType - уровень отладки (уровень логгера)
     * @param logErrors - логировать ошибки
     * @param enable - признак того, что конфигурация модуля включена
     * @param executionContexts - список контекстов выполнения
     * @param generateSystemData - генерировать системные данные
     */
    public ModuleConfigurationXml(String moduleDefinition, String moduleDefinitionVersion, String name, String description, List<ModuleConfigurationSettingXml> settings, List<ModuleConfigurationVariableXml> variables, ShapeXml shape, Long dataSavePeriod, Long bufferSize, Long threadBufferSize, LoggerType loggerType, Boolean logErrors, Boolean enable, List<ExecutionContextXml> executionContexts, Boolean generateSystemData) {
        // The parameter order differs from the field order: loggerType, logErrors, enable and
        // executionContexts come before generateSystemData, which is last, so positional calls
        // must follow the parameter list, not the fields.
        this.moduleDefinition = moduleDefinition;
        // A null version becomes the literal 1.0.0; setModuleDefinitionVersion(null) bypasses this
        // and stores null.
        this.moduleDefinitionVersion = moduleDefinitionVersion!= null ? moduleDefinitionVersion : "1.0.0";
        this.name = name;
        this.description = description;
        this.settings = settings != null ? settings : new ArrayList<>();
        this.variables = variables != null ? variables : new ArrayList<>();
        this.shape = shape;
        this.dataSavePeriod = dataSavePeriod;
        this.bufferSize = bufferSize;
        // Thread buffer size copies bufferSize only at construction: bufferSize 1000 with a null
        // threadBufferSize gives 1000, and a later setBufferSize(2000) leaves it at 1000. If both
        // are null, both stay null, as with the no-arg constructor.
        this.threadBufferSize = threadBufferSize != null ? threadBufferSize : bufferSize;
        // These Boolean defaults are applied once, at construction; passing false keeps false, and
        // only null turns into true.
        this.generateSystemData = generateSystemData != null? generateSystemData : true;
        // A null logger type becomes INFO, whereas ExecutionContextXml falls back to INHERITED for
        // its own level.
        this.loggerType = loggerType != null ? loggerType : LoggerType.INFO;
        this.logErrors = logErrors != null ? logErrors : true;
        this.enable =  enable != null ? enable : true;
        // Non-null lists are kept as the same instances the caller passed, so the getters return
        // live lists that callers may change in place.
        this.executionContexts = executionContexts != null ? executionContexts : new ArrayList<>();
    }

    /**
     * Конструктор конфигурации (пустой)
     */
    public ModuleConfigurationXml() {
        // Fifteen nulls, one per parameter, so every default above applies; JAXB uses this
        // constructor before it fills fields from the XML.
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public String getModuleDefinition() {
        return moduleDefinition;
    }

    public void setModuleDefinition(String moduleDefinition) {
        this.moduleDefinition = moduleDefinition;
    }

    public String getModuleDefinitionVersion() {
        return moduleDefinitionVersion;
    }

    public void setModuleDefinitionVersion(String moduleDefinitionVersion) {
        this.moduleDefinitionVersion = moduleDefinitionVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ModuleConfigurationSettingXml> getSettings() {
        return settings;
    }

    public void setSettings(List<ModuleConfigurationSettingXml> settings) {
        this.settings = settings;
    }

    public List<ModuleConfigurationVariableXml> getVariables() {
        return variables;
    }

    public void setVariables(List<ModuleConfigurationVariableXml> variables) {
        this.variables = variables;
    }

    public ShapeXml getShape() {
        return shape;
    }

    public void setShape(ShapeXml shape) {
        this.shape = shape;
    }

    public Long getDataSavePeriod() {
        return dataSavePeriod;
    }

    public void setDataSavePeriod(Long dataSavePeriod) {
        this.dataSavePeriod = dataSavePeriod;
    }

    public Long getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(Long bufferSize) {
        this.bufferSize = bufferSize;
    }

    public Long getThreadBufferSize() {
        return threadBufferSize;
    }

    public void setThreadBufferSize(Long threadBufferSize) {
        this.threadBufferSize = threadBufferSize;
    }

    public Boolean getGenerateSystemData() {
        return generateSystemData;
    }

    public void setGenerateSystemData(Boolean generateSystemData) {
        this.generateSystemData = generateSystemData;
    }

    public LoggerType getLoggerType() {
        return loggerType;
    }

    public void setLoggerType(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    public Boolean getLogErrors() {
        return logErrors;
    }

    public void setLogErrors(Boolean logErrors) {
        this.logErrors = logErrors;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<ExecutionContextXml> getExecutionContexts() {
        return executionContexts;
    }

    public void setExecutionContexts(List<ExecutionContextXml> executionContexts) {
        this.executionContexts = executionContexts;
    }
}
