/*
 * Runs the scheduler as a single task on mainAsyncExecutor. start sets the running flag and a
 * fresh latch before submitting loop, and stop relies on that latch, so start must come first.
 * stop clears the flag, waits for the loop to exit, then winds down applications, execution
 * threads and processes in that order. loop alternates two deadlines, the tick and the application
 * update, and sleeps until the nearer one. systemRuns is shared between ticks so a SYSTEM context
 * whose previous run is still executing is skipped.
 */
package ru.garmebex.processor.service.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.ExecutionContextExtTools;
import ru.garmebex.processor.ext.LoggerExtTools;
import ru.garmebex.processor.service.MyScheduler;

/**
 * The engine's clock, one loop on mainAsyncExecutor. Every thread period it ticks: it starts the
 * enabled SYSTEM contexts whose systemTriggerInterval divides the tick count (unless their last
 * run still goes on), runs the queued commands that are due, ends overrunning contexts and trims
 * the commands in memory. Every application update period it moves the applications' state
 * machines, which nothing else drives; once after start it starts the auto-start applications.
 */
public class MySchedulerImpl implements MyScheduler {

    /**
     * The longest wait of stop for the applications, then for the execution threads, to end.
     */
    private static final long APPLICATIONS_STOP_MILLIS = 60_000;
    /**
     * Also pads the wait for the loop to exit in stop.
     */
    private static final long THREADS_STOP_MILLIS = 10_000;

    private final StatisticsServiceImpl statisticsService;
    private final CommandServiceImpl commandService;
    private final ExecutionThreadServiceImpl executionThreadService;
    private final ProcessServiceImpl processService;
    private final ApplicationExtTools applicationExtTools;
    private final ExecutionContextExtTools executionContextExtTools;
    private final LoggerExtTools loggerExtTools;
    private final ThreadPoolExecutor mainAsyncExecutor;
    private final int threadPeriod;
    private final int threadUpdatePeriod;
    private final int appUpdatePeriod;

    /**
     * Last run started per SYSTEM context id; tick replaces entries but never removes them.
     */
    private final Map<Long, IExecutionThreadBean> systemRuns = new ConcurrentHashMap<>();
    private volatile boolean running;
    /**
     * Recreated by each start and counted down in loop's finally, so stop's wait ends however the
     * loop exits.
     */
    private volatile CountDownLatch ended;

    public MySchedulerImpl(StatisticsServiceImpl statisticsService, CommandServiceImpl commandService,
                           ExecutionThreadServiceImpl executionThreadService, ProcessServiceImpl processService,
                           ApplicationExtTools applicationExtTools, ExecutionContextExtTools executionContextExtTools,
                           LoggerExtTools loggerExtTools, ThreadPoolExecutor mainAsyncExecutor,
                           int threadPeriod, int threadUpdatePeriod, int appUpdatePeriod) {
        this.statisticsService = statisticsService;
        this.commandService = commandService;
        this.executionThreadService = executionThreadService;
        this.processService = processService;
        this.applicationExtTools = applicationExtTools;
        this.executionContextExtTools = executionContextExtTools;
        this.loggerExtTools = loggerExtTools;
        this.mainAsyncExecutor = mainAsyncExecutor;
        this.threadPeriod = threadPeriod;
        this.threadUpdatePeriod = threadUpdatePeriod;
        this.appUpdatePeriod = appUpdatePeriod;
    }

    public void start() {
        running = true;
        ended = new CountDownLatch(1);
        mainAsyncExecutor.execute(this::loop);
    }

    /**
     * Ends the ticking, lets the applications stop (driving them meanwhile), then stops the
     * execution threads and the processes.
     */
    public void stop() {
        running = false;
        try {
            // Waits at most threadPeriod plus 10 s (threadPeriod 1000 gives 11000 ms), then
            // carries on even if the loop has not ended.
            ended.await(threadPeriod + THREADS_STOP_MILLIS, TimeUnit.MILLISECONDS);
            safely(applicationExtTools::prepareForClose);
            long end = System.currentTimeMillis() + APPLICATIONS_STOP_MILLIS;
            // The loop no longer drives the state machines, so this keeps calling
            // updateApplications until no application executes or 60 s pass.
            while (System.currentTimeMillis() < end && applicationExtTools.getAllWorkI().stream().anyMatch(applicationExtTools::isExecute)) {
                safely(applicationExtTools::updateApplications);
                Thread.sleep(threadUpdatePeriod);
            }
            // Each work is asked to stop, then the list is polled until it empties or 10 s pass.
            executionThreadService.getAllWorks().forEach(executionThreadService::stop);
            end = System.currentTimeMillis() + THREADS_STOP_MILLIS;
            while (System.currentTimeMillis() < end && !executionThreadService.getAllWorks().isEmpty()) {
                Thread.sleep(threadUpdatePeriod);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Placed outside the try so processes are stopped even after an interrupt.
        processService.stopAll();
    }

    private void loop() {
        try {
            // Runs once, before the first tick.
            safely(applicationExtTools::startAllAutoStartUp);
            // The first tick comes one period after start; the first application update comes at
            // once.
            long nextTick = System.currentTimeMillis() + threadPeriod;
            long nextUpdate = System.currentTimeMillis();
            while (running) {
                long now = System.currentTimeMillis();
                if (now >= nextTick) {
                    // After a lag the deadline moves to now instead of replaying missed ticks.
                    // With nextTick=1000, period 100 and now=1350, nextTick becomes 1350, so a
                    // second tick fires on the next pass, and the schedule then resumes at 1450.
                    nextTick = Math.max(nextTick + threadPeriod, now);
                    safely(this::tick);
                }
                if (now >= nextUpdate) {
                    // Measured from now, so update lateness is never caught up.
                    nextUpdate = now + appUpdatePeriod;
                    safely(applicationExtTools::updateApplications);
                }
                // The sleep is capped by threadUpdatePeriod so that running=false is seen within
                // that time, and is at least 1 ms so the loop never spins. For example,
                // threadUpdatePeriod 50 with the tick 300 ms away gives 50.
                Thread.sleep(Math.max(1, Math.min(threadUpdatePeriod, Math.min(nextTick, nextUpdate) - System.currentTimeMillis())));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ended.countDown();
        }
    }

    private void tick() {
        long tick = statisticsService.tick();
        for (IExecutionContextBean executionContext : executionContextExtTools.findAllSystem()) {
            // A null or non-positive interval counts as 1, meaning every tick. With an interval of
            // 5, the context starts only on ticks 5, 10, 15 and so on.
            int interval = executionContext.getSystemTriggerInterval() != null && executionContext.getSystemTriggerInterval() > 0
                    ? executionContext.getSystemTriggerInterval() : 1;
            IExecutionThreadBean last = systemRuns.get(executionContext.getId());
            // Prevents overlapping runs of one context when a run outlasts its interval.
            if (tick % interval != 0 || (last != null && executionThreadService.isExecute(last))) {
                continue;
            }
            // When ready yields a key and value, they become a single EXECUTE command run as its
            // own thread, which is remembered for the next skip test. When ready is empty, the old
            // entry stays.
            executionThreadService.ready(executionContext.getId()).ifPresent(e -> systemRuns.put(executionContext.getId(),
                    executionThreadService.executeOwn(List.of(commandService.build(e.getKey(), CommandType.EXECUTE, e.getValue())))));
        }
        runAutoExecuting(tick, false);
        executionThreadService.checkWorkIntervals(tick);
        commandService.trimAll();
    }

    private void runAutoExecuting(long tick, boolean force) {
        // Each item's commands are handed to executeOwn as one batch; tick passes force=false.
        commandService.takeAutoExecuting(tick, force).forEach(d -> executionThreadService.executeOwn(d.commands));
    }

    @Override
    public void executeNewCommands() {
        // Runs on the caller's thread with force=true and the current trigger counter, so queued
        // commands need not wait for the next tick.
        runAutoExecuting(statisticsService.getTriggerSchedulerCounter(), true);
    }

    /**
     * Runs a step of the loop; its failure is logged and the loop goes on.
     */
    private void safely(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; an Error still escapes and ends the loop through
            // its finally.
            loggerExtTools.error(getClass(), "scheduler step failed: {}", e.getMessage(), e);
        }
    }
}
