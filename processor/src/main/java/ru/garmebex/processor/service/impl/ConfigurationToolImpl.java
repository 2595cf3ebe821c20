/*
 * Gives a module process access to its configuration, which it holds only by id: almost every call
 * goes through configuration(), which looks the configuration up through the processor, and
 * settings and variables come back as fresh name-keyed maps. The running execution context is held
 * per thread through setExecutionContext, and only log reads it, to choose the level. Variable
 * writes, variable reads and the work directory depend on the module definition's useVariables and
 * useStorage flags.
 */
package ru.garmebex.processor.service.impl;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.api.module.ConfigurationTool;
import ru.garmebex.api.tools.FileTool;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.ext.LoggerExtTools;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;

/**
 * A process's view of its configuration. It reads the configuration anew on every call, so
 * changes of settings and variables show at once. Variables need a module that uses variables,
 * the work directory one that uses storage.
 */
class ConfigurationToolImpl implements ConfigurationTool {

    private final Processor processor;
    private final LoggerExtTools loggerExtTools;
    private final Long configurationId;
    private final IModuleDefinitionBean moduleDefinition;
    private final FileTool fileTool;
    private final Class<?> moduleClass;
    /**
     * Per thread, so that executions of this configuration on several workers each see their own
     * context; a thread that never set it reads null, and on a pooled worker the value stays until
     * it is set back to null.
     */
    private final ThreadLocal<IExecutionContextBean> executionContext = new ThreadLocal<>();

    ConfigurationToolImpl(Processor processor, LoggerExtTools loggerExtTools, Long configurationId,
                          IModuleDefinitionBean moduleDefinition, FileTool fileTool, Class<?> moduleClass) {
        this.processor = processor;
        this.loggerExtTools = loggerExtTools;
        this.configurationId = configurationId;
        this.moduleDefinition = moduleDefinition;
        this.fileTool = fileTool;
        this.moduleClass = moduleClass;
    }

    /**
     * The context the current thread runs for the module; null outside an execution.
     */
    void setExecutionContext(IExecutionContextBean executionContext) {
        this.executionContext.set(executionContext);
    }

    /**
     * Throws NotFindException once the configuration is gone. getName, getSettings and the
     * variable writes then fail; getVariables and getWorkDirectory fail only when their module
     * flag is set; log fails only when it falls back to the configuration's level.
     */
    private IModuleConfigurationBean configuration() {
        return processor.getModuleConfigurationService().findOne(configurationId)
                .orElseThrow(() -> new NotFindException("ModuleConfiguration " + configurationId));
    }

    @Override
    public String getName() {
        return configuration().getName();
    }

    @Override
    public Map<String, IValue> getSettings() {
        // The LinkedHashMap keeps the order in which the service lists the settings.
        Map<String, IValue> result = new LinkedHashMap<>();
        processor.getModuleConfigurationSettingService().find(configuration()).forEach(s -> result.put(s.getName(), s));
        return result;
    }

    @Override
    public Map<String, IValue> getVariables() {
        Map<String, IValue> result = new LinkedHashMap<>();
        // A module without variables gets an empty map rather than an exception, unlike
        // setVariable and removeVariable.
        if (Boolean.TRUE.equals(moduleDefinition.getUseVariables())) {
            processor.getModuleConfigurationVariableService().find(configuration()).forEach(v -> result.put(v.getName(), v));
        }
        return result;
    }

    /**
     * The stored type follows the value's class; type names the type the module means.
     */
    @Override
    public void setVariable(String name, ValueType type, Object value) {
        // The check runs before the lookup, so a module without variables gets MainException even
        // after the configuration is gone.
        checkVariables();
        // singletonMap accepts a null value, so a null value reaches the service as is; type is
        // not passed on.
        processor.getModuleConfigurationVariableService().createOrChange(configuration(), Collections.singletonMap(name, value));
    }

    @Override
    public void removeVariable(String name) {
        checkVariables();
        // List.of throws NullPointerException for a null name before the service is called.
        processor.getModuleConfigurationVariableService().remove(configuration(), List.of(name));
    }

    private void checkVariables() {
        if (!Boolean.TRUE.equals(moduleDefinition.getUseVariables())) {
            throw new MainException("module " + moduleDefinition.getName() + " does not use variables");
        }
    }

    @Override
    public File getWorkDirectory() {
        // Returns null rather than throwing when the module does not use storage.
        return Boolean.TRUE.equals(moduleDefinition.getUseStorage())
                ? new File(processor.getModuleConfigurationService().getWorkDirectory(configuration())) : null;
    }

    @Override
    public FileTool getFileTool() {
        return fileTool;
    }

    /**
     * The level is the running context's logger type, or the configuration's when the context
     * inherits it (or none runs); an inherited configuration logs at INFO, OFF logs nothing.
     */
    @Override
    public void log(String message, Object... args) {
        IExecutionContextBean current = executionContext.get();
        LoggerType type = current != null ? current.getLoggerType() : null;
        // For example, context INHERITED with configuration DEBUG logs through debug, while
        // context WARN logs through warn without looking up the configuration.
        if (type == null || type == LoggerType.INHERITED) {
            type = configuration().getLoggerType();
        }
        if (type == null || type == LoggerType.INHERITED) {
            type = LoggerType.INFO;
        }
        switch (type) {
            case ERROR:
                loggerExtTools.error(moduleClass, message, args);
                break;
            case WARN:
                loggerExtTools.warn(moduleClass, message, args);
                break;
            case INFO:
                loggerExtTools.info(moduleClass, message, args);
                break;
            case DEBUG:
                loggerExtTools.debug(moduleClass, message, args);
                break;
            case TRACE:
                loggerExtTools.trace(moduleClass, message, args);
                break;
            // OFF, and any other value, lands here and logs nothing.
            default:
                break;
        }
    }
}
