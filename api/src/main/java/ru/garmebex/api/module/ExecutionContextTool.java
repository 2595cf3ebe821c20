package ru.garmebex.api.module;

import java.util.List;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.ValueType;

/**
 * What a module sees of the execution context it runs: its input, its output and the contexts
 * and configurations it manages.
 */
public interface ExecutionContextTool {
    String getName();

    /**
     * The context's type, one of the types the module defines.
     */
    String getType();

    /**
     * The number of the context's inputs: its top-level context sources in order, or one input
     * holding the values its caller passed.
     */
    int countSource();

    /**
     * The actions read from one input, each with its messages, oldest first.
     */
    List<IAction> getSource(int index);

    /**
     * Adds an output message of type DATA to the command being run.
     */
    void addMessage(ValueType type, Object value);

    /**
     * The number of contexts this context manages (a module that uses management).
     */
    int countManagedExecutionContexts();

    /**
     * Runs a managed context with the given values as its input, waits for it, and returns its
     * output messages.
     */
    List<IMessage> executeManagedExecutionContext(int index, List<Object> values) throws Exception;

    /**
     * The number of configurations this context manages (a module that uses management).
     */
    int countManagedConfigurations();

    /**
     * Stops the process of a managed configuration.
     */
    void stopManagedConfiguration(int index);
}
