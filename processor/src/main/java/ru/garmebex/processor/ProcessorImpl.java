/*
 * Builds the whole service graph in the constructor and exposes it through the getters. Null
 * settings are replaced by defaults first, so every service receives concrete values. Most
 * services get this processor to reach the others, plus the ext tools they work with. Some also
 * take other service implementations directly, which fixes their construction order. The scheduler
 * is built last from the statistics, command, thread and process services, and start and stop only
 * switch it on and off under an atomic flag.
 */
package ru.garmebex.processor;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.processor.dto.Value;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.CommandExtTools;
import ru.garmebex.processor.ext.ContainerExtTools;
import ru.garmebex.processor.ext.ContextSourceExtTools;
import ru.garmebex.processor.ext.EventExtTools;
import ru.garmebex.processor.ext.ExecutionContextExtTools;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.LoggerExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationVariableExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionSettingExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.ext.SourceFilterExtTools;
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
import ru.garmebex.processor.service.impl.CommandServiceImpl;
import ru.garmebex.processor.service.impl.ContainerServiceImpl;
import ru.garmebex.processor.service.impl.ContextSourceServiceImpl;
import ru.garmebex.processor.service.impl.EventServiceImpl;
import ru.garmebex.processor.service.impl.ExecutionContextServiceImpl;
import ru.garmebex.processor.service.impl.ExecutionThreadServiceImpl;
import ru.garmebex.processor.service.impl.ModuleConfigurationServiceImpl;
import ru.garmebex.processor.service.impl.ModuleConfigurationSettingServiceImpl;
import ru.garmebex.processor.service.impl.ModuleConfigurationVariableServiceImpl;
import ru.garmebex.processor.service.impl.MySchedulerImpl;
import ru.garmebex.processor.service.impl.ProcessServiceImpl;
import ru.garmebex.processor.service.impl.StatisticsServiceImpl;
import ru.garmebex.processor.service.impl.SourceFilterServiceImpl;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;

/**
 * The processor over the core's services. All services are built here and work at once (the core
 * reads the getters once while it initialises, before start()); start() starts the engine's
 * ticking and stop() ends it together with the running threads and processes.
 */
public class ProcessorImpl implements Processor {

    private final ApplicationExtTools applicationExtTools;
    private final CommandExtTools commandExtTools;
    private final LoggerExtTools loggerExtTools;
    private final ModuleDefinitionExtTools moduleDefinitionExtTools;
    private final ModuleDefinitionTypeExtTools moduleDefinitionTypeExtTools;
    private final ModuleDefinitionSettingExtTools moduleDefinitionSettingExtTools;
    private final ShapeExtTools shapeExtTools;
    private final LanguageExtTools languageExtTools;
    /**
     * The settings below hold the values after the defaults of the constructor were applied.
     */
    private final boolean logErrorPrint;
    private final int threadPeriod;
    private final boolean dbLoadData;
    private final boolean dbSaveData;
    private final int threadMaxWorkModulePeriodsDefault;
    private final ThreadPoolExecutor threadAsyncExecutor;
    private final ClassLoader mainClassLoader;
    private final int threadUpdatePeriod;
    private final ThreadPoolExecutor mainAsyncExecutor;
    private final int appUpdatePeriod;

    private final EventService eventService;
    private final SourceFilterServiceImpl sourceFilterService;
    private final ContextSourceServiceImpl contextSourceService;
    private final ExecutionContextServiceImpl executionContextService;
    private final ModuleConfigurationServiceImpl moduleConfigurationService;
    private final ModuleConfigurationSettingServiceImpl moduleConfigurationSettingService;
    private final ModuleConfigurationVariableServiceImpl moduleConfigurationVariableService;
    private final ContainerServiceImpl containerService;

    private final StatisticsServiceImpl statisticsService;
    private final CommandServiceImpl commandService;
    private final ProcessServiceImpl processService;
    private final ExecutionThreadServiceImpl executionThreadService;
    private final MySchedulerImpl myScheduler;

    /**
     * True between a successful start and the next stop, so each one acts only once per run.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Null numbers and flags take the defaults of the application properties. The JSON functions
     * are installed for the OBJECT_ARRAY values of Value.
     *
     * @param threadPeriod                      scheduler tick in milliseconds
     * @param threadMaxWorkModulePeriodsDefault longest run of a context, in ticks, when it sets none
     * @param threadUpdatePeriod                polling step of threads in milliseconds
     * @param appUpdatePeriod                   period of the application state machines in milliseconds
     */
    public ProcessorImpl(ApplicationExtTools applicationExtTools,
                         CommandExtTools commandExtTools,
                         ContextSourceExtTools contextSourceExtTools,
                         ContainerExtTools containerExtTools,
                         ExecutionContextExtTools executionContextExtTools,
                         LoggerExtTools loggerExtTools,
                         ModuleConfigurationExtTools moduleConfigurationExtTools,
                         ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools,
                         ModuleConfigurationVariableExtTools moduleConfigurationVariableExtTools,
                         ModuleDefinitionExtTools moduleDefinitionExtTools,
                         ModuleDefinitionTypeExtTools moduleDefinitionTypeExtTools,
                         ModuleDefinitionSettingExtTools moduleDefinitionSettingExtTools,
                         ShapeExtTools shapeExtTools,
                         SourceFilterExtTools sourceFilterExtTools,
                         EventExtTools eventExtTools,
                         LanguageExtTools languageExtTools,
                         Boolean logErrorPrint,
                         Integer threadPeriod,
                         Boolean dbLoadData,
                         Boolean dbSaveData,
                         Integer threadMaxWorkModulePeriodsDefault,
                         ThreadPoolExecutor threadAsyncExecutor,
                         ClassLoader mainClassLoader,
                         Integer threadUpdatePeriod,
                         ThreadPoolExecutor mainAsyncExecutor,
                         Integer appUpdatePeriod,
                         Function<String, Object> fromJson,
                         Function<ObjectArray, String> toJson) {
        this.applicationExtTools = applicationExtTools;
        this.commandExtTools = commandExtTools;
        this.loggerExtTools = loggerExtTools;
        this.moduleDefinitionExtTools = moduleDefinitionExtTools;
        this.moduleDefinitionTypeExtTools = moduleDefinitionTypeExtTools;
        this.moduleDefinitionSettingExtTools = moduleDefinitionSettingExtTools;
        this.shapeExtTools = shapeExtTools;
        this.languageExtTools = languageExtTools;
        // Null or FALSE gives false; only an explicit TRUE enables it.
        this.logErrorPrint = Boolean.TRUE.equals(logErrorPrint);
        // Null gives a 1000 ms tick.
        this.threadPeriod = threadPeriod != null ? threadPeriod : 1000;
        // The test is inverted, so null gives true; only an explicit FALSE turns loading or saving
        // off.
        this.dbLoadData = !Boolean.FALSE.equals(dbLoadData);
        this.dbSaveData = !Boolean.FALSE.equals(dbSaveData);
        // Null gives 60 ticks. With the default 1000 ms tick, that lets a context run for 60 000
        // ms.
        this.threadMaxWorkModulePeriodsDefault = threadMaxWorkModulePeriodsDefault != null ? threadMaxWorkModulePeriodsDefault : 60;
        this.threadAsyncExecutor = threadAsyncExecutor;
        this.mainClassLoader = mainClassLoader;
        // Null gives 50 ms.
        this.threadUpdatePeriod = threadUpdatePeriod != null ? threadUpdatePeriod : 50;
        this.mainAsyncExecutor = mainAsyncExecutor;
        // Null gives 1000 ms.
        this.appUpdatePeriod = appUpdatePeriod != null ? appUpdatePeriod : 1000;
        // This is a static setting on Value, so the functions are shared by every Value rather
        // than held by this processor.
        Value.setJsonFunctions(fromJson, toJson);

        // Each service reaches the others through this processor, so the order only matters for
        // the implementations handed over directly.
        this.statisticsService = new StatisticsServiceImpl();
        // The command service receives the load and save flags after their defaults were applied.
        this.commandService = new CommandServiceImpl(this, commandExtTools, this.dbLoadData, this.dbSaveData);
        this.processService = new ProcessServiceImpl(this, moduleDefinitionExtTools, loggerExtTools, this.logErrorPrint);
        // The event service is not given this processor. It reaches processes only through
        // processService, which must already be assigned here, or null would be passed.
        this.eventService = new EventServiceImpl(eventExtTools, moduleConfigurationExtTools, moduleConfigurationSettingExtTools, processService);
        this.sourceFilterService = new SourceFilterServiceImpl(this, sourceFilterExtTools);
        // sourceFilterService must already exist, because it is passed in directly.
        this.contextSourceService = new ContextSourceServiceImpl(this, contextSourceExtTools, sourceFilterExtTools, sourceFilterService);
        // contextSourceService must already exist, because it is passed in directly.
        this.executionContextService = new ExecutionContextServiceImpl(this, executionContextExtTools, contextSourceExtTools, contextSourceService);
        // Depends on the execution context, context source and process services created above.
        this.moduleConfigurationService = new ModuleConfigurationServiceImpl(this, moduleConfigurationExtTools,
                moduleConfigurationSettingExtTools, moduleConfigurationVariableExtTools, moduleDefinitionExtTools, applicationExtTools,
                executionContextExtTools, contextSourceExtTools, commandExtTools, executionContextService, contextSourceService, processService);
        this.moduleConfigurationSettingService = new ModuleConfigurationSettingServiceImpl(this, moduleConfigurationSettingExtTools);
        this.moduleConfigurationVariableService = new ModuleConfigurationVariableServiceImpl(this, moduleConfigurationVariableExtTools);
        // Needs moduleConfigurationService, so it comes after it.
        this.containerService = new ContainerServiceImpl(this, containerExtTools, moduleConfigurationService);
        // The thread service receives the longest context run after its default was applied, plus
        // the executor and class loader given to the constructor.
        this.executionThreadService = new ExecutionThreadServiceImpl(this, commandService, processService, contextSourceExtTools,
                loggerExtTools, threadAsyncExecutor, mainClassLoader, this.threadMaxWorkModulePeriodsDefault);
        // Built last because it takes four services created above. It also receives the three
        // periods after their defaults were applied.
        this.myScheduler = new MySchedulerImpl(statisticsService, commandService, executionThreadService, processService,
                applicationExtTools, executionContextExtTools, loggerExtTools, mainAsyncExecutor, this.threadPeriod,
                this.threadUpdatePeriod, this.appUpdatePeriod);
    }

    /**
     * The getters return the instances built in the constructor. The fields are final and assigned
     * from new, so they are never null.
     */
    @Override
    public ContainerService getContainerService() {
        return containerService;
    }

    @Override
    public ModuleConfigurationService getModuleConfigurationService() {
        return moduleConfigurationService;
    }

    @Override
    public ModuleConfigurationSettingService getModuleConfigurationSettingService() {
        return moduleConfigurationSettingService;
    }

    @Override
    public ModuleConfigurationVariableService getModuleConfigurationVariableService() {
        return moduleConfigurationVariableService;
    }

    @Override
    public ExecutionContextService getExecutionContextService() {
        return executionContextService;
    }

    @Override
    public ContextSourceService getContextSourceService() {
        return contextSourceService;
    }

    @Override
    public SourceFilterService getSourceFilterService() {
        return sourceFilterService;
    }

    @Override
    public CommandService getCommandService() {
        return commandService;
    }

    @Override
    public ExecutionThreadService getExecutionThreadService() {
        return executionThreadService;
    }

    @Override
    public ProcessService getProcessService() {
        return processService;
    }

    @Override
    public StatisticsService getStatisticsService() {
        return statisticsService;
    }

    @Override
    public MyScheduler getMyScheduler() {
        return myScheduler;
    }

    @Override
    public EventService getEventService() {
        return eventService;
    }

    @Override
    public void start() {
        // The core calls start twice; only the first call counts.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // Only the caller that wins compareAndSet reaches this line, so concurrent calls cannot
        // start the scheduler twice.
        myScheduler.start();
        loggerExtTools.info(getClass(), "processor started");
    }

    @Override
    public void stop() {
        // A stop without a preceding start returns here. After a stop the flag is false again, so
        // a later start passes its check and calls start on the same scheduler.
        if (!started.compareAndSet(true, false)) {
            return;
        }
        myScheduler.stop();
        loggerExtTools.info(getClass(), "processor stopped");
    }
}
