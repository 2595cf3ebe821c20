/*
 * Entry point of the execution engine. The getters hand the core its services, which ProcessorImpl
 * builds once and which work before start is called. start and stop bracket the running engine,
 * and repeating either one has no effect. In ProcessorImpl, start and stop act on the scheduler
 * returned by getMyScheduler, which drives the engine's ticking.
 */
package ru.garmebex.processor;

import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.EventService;
import ru.garmebex.processor.service.MyScheduler;
import ru.garmebex.processor.service.StatisticsService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;

/**
 * The execution engine and the services the core reaches its objects through. The services work
 * from construction on; start and stop run and end the engine.
 */
public interface Processor {
    ContainerService getContainerService();

    ModuleConfigurationService getModuleConfigurationService();

    ModuleConfigurationSettingService getModuleConfigurationSettingService();

    ModuleConfigurationVariableService getModuleConfigurationVariableService();

    ExecutionContextService getExecutionContextService();

    ContextSourceService getContextSourceService();

    SourceFilterService getSourceFilterService();

    CommandService getCommandService();

    ExecutionThreadService getExecutionThreadService();

    ProcessService getProcessService();

    StatisticsService getStatisticsService();

    /**
     * The scheduler that ProcessorImpl's start and stop switch on and off.
     */
    MyScheduler getMyScheduler();

    EventService getEventService();

    /**
     * Starts the engine; later calls do nothing.
     */
    void start();

    /**
     * Stops the engine; does nothing when it is not running.
     */
    void stop();
}
