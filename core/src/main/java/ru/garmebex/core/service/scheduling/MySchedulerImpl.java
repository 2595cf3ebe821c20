/*
 * Starts the core services, runs their periodic upkeep, and shuts them down. onInit initializes
 * the services in a fixed order, schedules sync, clean and checkMem on three separate
 * java.util.Timer threads, then starts the processor. destroy stops the services in roughly
 * reverse order and cancels the timers. The volatile work flag is shared by the three periodic
 * methods; once destroy clears it, each of them returns at once. checkMem keeps a baseline of used
 * memory and requests a GC when usage grows past a threshold.
 */
package ru.garmebex.core.service.scheduling;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.ContainerService;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.execution.CommandService;
import ru.garmebex.core.service.execution.ContextSourceService;
import ru.garmebex.core.service.execution.ExecutionContextService;
import ru.garmebex.core.service.execution.SourceFilterService;
import ru.garmebex.core.service.graphics.ShapeService;
import ru.garmebex.core.service.language.LanguageService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.processor.Processor;

public class MySchedulerImpl implements MyScheduler {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ModuleDefinitionService moduleDefinitionService;
    private final ContainerService containerService;
    private final ModuleConfigurationService moduleConfigurationService;
    private final CommandService commandService;
    private final ExecutionContextService executionContextService;
    private final ContextSourceService contextSourceService;
    private final ApplicationService applicationService;
    private final ShapeService shapeService;
    private final SourceFilterService sourceFilterService;
    private final LanguageService languageService;
    private final Processor processor;
    private final ThreadPoolExecutor mainAsyncExecutor;

    /**
     * Growth in bytes above lastTriggeredUsedMemory that makes checkMem call System.gc().
     */
    private final Integer memUsageGrowMaxTriggerGc;
    /**
     * Periods in milliseconds, passed straight to Timer.scheduleAtFixedRate. Each must be
     * positive, or scheduling throws IllegalArgumentException.
     */
    private final Integer syncPeriod;
    private final Integer cleanPeriod;
    private final Integer memUsageCheckPeriod;

    /**
     * Cleared by destroy. clean, sync and checkMem check it first, so runs that start after
     * shutdown do nothing.
     */
    private volatile boolean work;
    /**
     * Used-memory baseline in bytes, read and written only by checkMem. A value of 0 means no
     * baseline has been taken yet.
     */
    private long lastTriggeredUsedMemory;
    /**
     * Set at the end of onInit, after the timers exist, so a second call to onInit returns early.
     */
    private volatile boolean init;

    private Timer timerClean;
    private Timer timerSync;
    private Timer timerCheckMem;


    public MySchedulerImpl(
            ModuleDefinitionService moduleDefinitionService,
            ContainerService containerService,
            ModuleConfigurationService moduleConfigurationService,
            CommandService commandService,
            ExecutionContextService executionContextService,
            ContextSourceService contextSourceService,
            ApplicationService applicationService,
            ShapeService shapeService,
            SourceFilterService sourceFilterService,
            LanguageService languageService,
            Processor processor,
            ThreadPoolExecutor mainAsyncExecutor,
            Integer memUsageGrowMaxTriggerGc,
            Integer syncPeriod,
            Integer cleanPeriod,
            Integer memUsageCheckPeriod) {
        this.moduleDefinitionService = moduleDefinitionService;
        this.containerService = containerService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.commandService = commandService;
        this.executionContextService = executionContextService;
        this.contextSourceService = contextSourceService;
        this.applicationService = applicationService;
        this.shapeService = shapeService;
        this.sourceFilterService = sourceFilterService;
        this.languageService = languageService;
        this.processor = processor;
        this.mainAsyncExecutor = mainAsyncExecutor;
        this.memUsageGrowMaxTriggerGc = memUsageGrowMaxTriggerGc;
        this.syncPeriod = syncPeriod;
        this.cleanPeriod = cleanPeriod;
        this.memUsageCheckPeriod = memUsageCheckPeriod;

        this.work = true;
        this.init = false;
        this.lastTriggeredUsedMemory = 0L;

    }

    @Override
    public void onInit() {
        if (init) {
            return;
        }

        logger.debug("onInit start");

        logger.debug("moduleDefinitionService init");
        moduleDefinitionService.init();

        logger.debug("containerService init");
        containerService.init();

        logger.debug("applicationService init");
        applicationService.init();

        logger.debug("moduleConfigurationService init");
        moduleConfigurationService.init();

        logger.debug("executionContextService init");
        executionContextService.init();

        logger.debug("commandService init");
        commandService.init();

        logger.debug("contextSourceService init");
        contextSourceService.init();

        logger.debug("shapeService init");
        shapeService.init();

        logger.debug("sourceFilterService init");
        sourceFilterService.init();

        logger.debug("languageService init");
        languageService.init();

        logger.debug("moduleDefinitionService initSettings");
        // initSettings runs only after every service's init has finished.
        moduleDefinitionService.initSettings();

        timerSync = new Timer();
        // A delay of 0 runs the first sync at once. RuntimeExceptions are caught and logged
        // because an exception escaping a TimerTask ends the Timer thread and cancels every later
        // run.
        timerSync.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    sync();
                } catch (RuntimeException e) {
                    logger.error("sync failed", e);
                }
            }
        }, 0, syncPeriod);

        timerClean = new Timer();
        // Same guard as for sync, so one failed clean does not stop the later ones.
        timerClean.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    clean();
                } catch (RuntimeException e) {
                    logger.error("clean failed", e);
                }
            }
        }, 0, cleanPeriod);

        timerCheckMem = new Timer();
        // The first run only records the baseline, since lastTriggeredUsedMemory starts at 0.
        timerCheckMem.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkMem();
            }
        }, 0, memUsageCheckPeriod);

        init = true;

        // The processor starts only after all services are initialized and the timers are running.
        processor.start();
        logger.debug("onInit stop");
    }

    @PreDestroy
    public void destroy() {
        logger.debug("start destroy");

        // Cleared first, so scheduled runs that fire during shutdown return immediately.
        work = false;
        // The processor is stopped before any service is stopped.
        processor.stop();
        sync();
        // Services stop in roughly the reverse of their init order, with moduleDefinitionService
        // last.
        languageService.stop();
        shapeService.stop();
        applicationService.stop();
        commandService.stop();
        sourceFilterService.stop();
        contextSourceService.stop();
        executionContextService.stop();
        moduleConfigurationService.stop();
        containerService.stop();
        moduleDefinitionService.stop();

        // Timers are cancelled only after the services have stopped. Any run that starts in
        // between returns at once because work is false.
        if (timerClean != null) {
            timerClean.cancel();
            timerClean = null;
        }

        if (timerSync != null) {
            timerSync.cancel();
            timerSync = null;
        }

        if (timerCheckMem != null) {
            timerCheckMem.cancel();
            timerCheckMem = null;
        }

        // close executor
        mainAsyncExecutor.shutdown();

        logger.debug("stop destroy");
    }


    @Override
    public void clean() {
        if (!work) {
            return;
        }
        logger.debug("start clean");
        // The finally only logs. An exception from one service skips the rest of this run.
        try {

            // The order is fixed, from container to command. Unlike sync, clean also covers
            // languageService.
            containerService.clean();
            applicationService.clean();
            moduleConfigurationService.clean();
            executionContextService.clean();
            contextSourceService.clean();
            shapeService.clean();
            sourceFilterService.clean();
            languageService.clean();
            commandService.clean();

        } finally {
            logger.debug("stop clean");
        }
    }


    @Override
    public void sync() {
        if (!work) {
            return;
        }
        logger.debug("start sync");
        try {

            // Same services as clean, in the same order but without languageService. The finally
            // only logs, so an exception skips the remaining services and reaches the caller.
            containerService.sync();
            applicationService.sync();
            moduleConfigurationService.sync();
            executionContextService.sync();
            contextSourceService.sync();
            shapeService.sync();
            sourceFilterService.sync();
            commandService.sync();

        } finally {
            logger.debug("stop sync");
        }

    }

    @Override
    public void checkMem() {
        if (!work) {
            return;
        }

        // Heap currently in use, in bytes: allocated total minus free.
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        // The first call only records a baseline and returns.
        if (lastTriggeredUsedMemory == 0) {
            lastTriggeredUsedMemory = usedMemory;
            return;
        }

        // Example with a threshold of 100 MB and a baseline of 500 MB: a reading of 650 MB gives
        // +150, so the baseline moves to 650 and a GC is requested. A reading of 620 MB then gives
        // -30 and resets the baseline to 620. A reading of 700 MB gives +80 and changes nothing.
        long diffUsedMemory = usedMemory - lastTriggeredUsedMemory;

        // The baseline moves up on each trigger, so the next GC needs another full threshold of
        // growth beyond this point.
        if (diffUsedMemory > memUsageGrowMaxTriggerGc) {
            lastTriggeredUsedMemory = usedMemory;
            logger.debug("start gc, new lastTriggeredUsedMemory {}", lastTriggeredUsedMemory);
            System.gc();
        } else if (diffUsedMemory < 0) {
            lastTriggeredUsedMemory = usedMemory;
            logger.debug("new lastTriggeredUsedMemory {}", lastTriggeredUsedMemory);
        }
    }


}
