package ru.garmebex.api.module;

/**
 * The contract every plug-in module implements. The core only creates instances; the execution
 * engine calls them. One instance serves one process (a running configuration): {@link #start}
 * once, {@link #execute} for each EXECUTE command of one of the configuration's execution
 * contexts, {@link #stop} once. A module that is not thread-safe gets its executions one at a time.
 * Module code runs with the module's class loader as the thread's context class loader.
 */
public interface Module {
    /**
     * Starts the process of a configuration.
     */
    void start(ConfigurationTool configurationTool) throws Exception;

    /**
     * Runs an execution context: reads its input and adds its output messages. An exception
     * rejects the command with its message.
     */
    void execute(ExecutionContextTool executionContextTool) throws Exception;

    /**
     * Ends the process: a STOP command, a change or removal of the configuration, an update of the
     * module, or the end of the program.
     */
    void stop() throws Exception;
}
