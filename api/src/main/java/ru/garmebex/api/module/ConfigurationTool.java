package ru.garmebex.api.module;

import java.io.File;
import java.util.Map;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.api.tools.FileTool;

/**
 * What a module sees of the configuration it runs for.
 */
public interface ConfigurationTool {
    String getName();

    /**
     * The configuration's settings by name, as they are now.
     */
    Map<String, IValue> getSettings();

    /**
     * The configuration's variables by name, as they are now; empty unless the module uses
     * variables.
     */
    Map<String, IValue> getVariables();

    /**
     * Creates or changes a variable (a module that uses variables).
     */
    void setVariable(String name, ValueType type, Object value);

    /**
     * Removes a variable (a module that uses variables).
     */
    void removeVariable(String name);

    /**
     * The configuration's own work folder, or null unless the module uses storage.
     */
    File getWorkDirectory();

    /**
     * Access to the module's own unpacked folder.
     */
    FileTool getFileTool();

    /**
     * Logs a message ({} placeholders for args) at the logger level of the running execution
     * context, or of the configuration when the context inherits it.
     */
    void log(String message, Object... args);
}
