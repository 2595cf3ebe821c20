/*
 * Runs one instance of an application through a finite-state machine, from launch to full
 * shutdown. start fires the machine once to leave START, enables system triggers and launches the
 * application's start execution contexts as one execution thread. After that, each update call
 * fires the machine once: the current state's handler checks thread status and either names the
 * next state or returns null to wait. Shutdown begins when no working thread of this application
 * and instance remains, or after setNeedStop, and proceeds through stopping threads, pre-stop
 * contexts, trigger disabling, STOP commands and a final thread stop. Fields written by one stage,
 * such as allApps and the stop timestamps, are read by later ones, so the stages rely on running
 * in the declared order.
 */
package ru.garmebex.core.service.execution.dynamic.application;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.utils.fsm.FiniteStateMachine;
import ru.seits.utils.fsm.FiniteStateMachineImpl;
import ru.seits.utils.fsm.Transition;
import ru.seits.utils.fsm.TransitionBuilder;
import ru.seits.utils.fsm.TransitionResult;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;

public class ApplicationExecutor {

    private final Logger logger = LogManager.getLogger(getClass());
    private final ApplicationService applicationService;
    private final ExecutionThreadService executionThreadService;
    private final CommandService commandService;
    private final ExecutionContextService executionContextService;
    private final ApplicationDynamicService applicationDynamicService;
    private final ModuleConfigurationService moduleConfigurationService;
    private final Processor processor;
    private final Integer appUpdatePeriod;
    /**
     * Pause in milliseconds, since Thread.sleep takes milliseconds; used by setNeedStop and by the
     * polling loop in stop.
     */
    private final Integer threadUpdatePeriod;
    /**
     * Instance id: a thread belongs to this executor when its application id matches and its
     * instance id is null or equals this value.
     */
    private final Long id;
    private final ApplicationBean application;
    private IExecutionThreadBean executionThread;
    /**
     * Written by setNeedStop on the caller's thread and read by execStateWork during update, hence
     * volatile.
     */
    private volatile boolean needStop;
    /**
     * Thread watched in WORK; starts as the launched start thread and is replaced by another
     * working thread of this instance once it ends.
     */
    private volatile IExecutionThreadBean executionThreadForMonitoring;
    /**
     * Launch time of the pre-stop thread, compared with the clock in execPreStop2 against a
     * 50-second limit.
     */
    private Date stopMonitoringThreadStart;
    private IExecutionThreadBean executionThreadStop;
    /**
     * Threads stopped in either stop-all phase; the following wait state polls this same list
     * until none still executes.
     */
    private List<IExecutionThreadBean> stoppedAppExecutionThreads;
    private IExecutionThreadBean execStopExecutionThread;
    /**
     * Launch time of the STOP command thread, compared with the clock in execExecuteStop2 against
     * a 10-second limit.
     */
    private Date execStopCommandStart;
    /**
     * The application plus all its descendants, filled in at STOP_ALL_THREADS_1_1; while it is
     * null, getAllAppThreads matches nothing.
     */
    private List<ApplicationBean> allApps;
    private final FiniteStateMachine fsm;

    public enum State {
        START,
        WORK,
        STOP_ALL_THREADS_1_1, //stop all threads of this application and its descendants
        STOP_ALL_THREADS_1_2, //wait for stop all threads of this application and its descendants
        EXEC_PRE_STOP_1,
        EXEC_PRE_STOP_2,
        STOP_ALL_CFG_START,//disable all system triggers
        EXECUTE_STOP_1, //execute stop for all apps
        EXECUTE_STOP_2, //wait for execution STOP
        STOP_ALL_THREADS_2_1, //stop all threads of this application and its descendants
        STOP_ALL_THREADS_2_2, //wait for stop all threads of this application and its descendants
        STOP
    }

    public ApplicationExecutor(ApplicationService applicationService, ApplicationDynamicService applicationDynamicService,
                               Processor processor, Integer appUpdatePeriod, Integer threadUpdatePeriod, Long id,
                               ApplicationBean application) {
        this.applicationService = applicationService;
        this.executionThreadService = processor.getExecutionThreadService();
        this.commandService = processor.getCommandService();
        this.executionContextService = processor.getExecutionContextService();
        this.applicationDynamicService = applicationDynamicService;
        this.moduleConfigurationService = processor.getModuleConfigurationService();
        this.processor = processor;
        this.appUpdatePeriod = appUpdatePeriod;
        this.threadUpdatePeriod = threadUpdatePeriod;
        this.id = id;
        this.application = application;
        this.executionThread = null;
        this.executionThreadForMonitoring = null;
        this.stopMonitoringThreadStart = null;
        this.executionThreadStop = null;
        this.stoppedAppExecutionThreads = null;
        this.execStopExecutionThread = null;
        this.execStopCommandStart = null;
        this.allApps = null;

        // Every transition is named app, and its error state is the stage that follows it in the
        // chain.
        List<Transition> transitions = new LinkedList<>();
        // The only transition with a target state instead of a handler; start's single fire moves
        // the machine from START into WORK through it.
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.START)
                .setTargetState(State.WORK)
                .setErrorState(State.WORK)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.WORK)
                .setEventHandlerDirect(this::execStateWork)
                .setErrorState(State.STOP_ALL_THREADS_1_1)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.STOP_ALL_THREADS_1_1)
                .setEventHandlerDirect(this::execStopAllThread11)
                .setErrorState(State.STOP_ALL_THREADS_1_2)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.STOP_ALL_THREADS_1_2)
                .setEventHandlerDirect(this::execStopAllThread12)
                .setErrorState(State.EXEC_PRE_STOP_1)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.EXEC_PRE_STOP_1)
                .setEventHandlerDirect(this::execPreStop1)
                .setErrorState(State.EXEC_PRE_STOP_2)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.EXEC_PRE_STOP_2)
                .setEventHandlerDirect(this::execPreStop2)
                .setErrorState(State.STOP_ALL_CFG_START)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.STOP_ALL_CFG_START)
                .setEventHandlerDirect(this::execStopAllCfgStart)
                .setErrorState(State.EXECUTE_STOP_1)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.EXECUTE_STOP_1)
                .setEventHandlerDirect(this::execExecuteStop1)
                .setErrorState(State.EXECUTE_STOP_2)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.EXECUTE_STOP_2)
                .setEventHandlerDirect(this::execExecuteStop2)
                .setErrorState(State.STOP_ALL_THREADS_2_1)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.STOP_ALL_THREADS_2_1)
                .setEventHandlerDirect(this::execStopAllThread21)
                .setErrorState(State.STOP_ALL_THREADS_2_2)
                .build());
        transitions.add(new TransitionBuilder().setName("app")
                .setSourceState(State.STOP_ALL_THREADS_2_2)
                .setEventHandlerDirect(this::execStopAllThread22)
                .setErrorState(State.STOP)
                .build());

        // START is the initial state and STOP the only final state, which stop and isExecuted
        // test.
        this.fsm = new FiniteStateMachineImpl(State.START, Set.of(State.STOP), transitions);
    }

    public void start() {
        try {
            fsm.fire(null);
            // A failure inside fire is left in getLastException; it is rethrown here to be logged,
            // and the finally block clears it so the next fire starts clean.
            if (fsm.getLastException() != null) {
                throw fsm.getLastException();
            }
            // System triggers are turned on for the application and for those descendants that
            // isExecutable rejects.
            enableSystemEC(application, true);
            applicationService.findAllDescendants(application)
                    .stream()
                    .filter(a -> !applicationService.isExecutable(a))
                    .forEach(a -> enableSystemEC(a, true));
            // Each start context id is resolved to its context and module configuration and built
            // into an EXECUTE command, and all commands go into one thread; a missing id makes
            // Optional.get throw, ending start in the catch block with no thread launched.
            executionThread = executionThreadService.execute(application.getExecutionContextsForStart().stream()
                            .map(id -> executionContextService.findOne(id).get())
                            .map(ec -> processor.getCommandService().build(moduleConfigurationService.findOne(ec.getConfigurationId()).get(),
                            CommandType.EXECUTE, ec)).collect(Collectors.toList()),
                    0, null, application.getId(), id);
            executionThreadForMonitoring = executionThread;
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        } finally {
            fsm.setLastException(null);
            // Logged in finally, so it appears even when startup failed.
            logger.info("Application started {}:{}:{}", application.getName(), application.getId(), id);
        }
    }

    private TransitionResult execStateWork(Object event, Transition transition) {
        // Once setNeedStop has run, the watched thread is asked to stop unless it already carries
        // a stop request; this repeats on each update as monitoring moves to other threads.
        if (needStop && executionThreadForMonitoring.getNeedStop() == null) {
            logger.debug("need stop executionThread {}", executionThreadForMonitoring.getId());
            executionThreadService.stop(executionThreadForMonitoring);
        }
        TransitionResult result = null;
        // When the watched thread ends, monitoring moves to the first other working thread of this
        // instance, and shutdown begins only when none is found. Example: the start thread
        // finishes while another thread of this instance still runs, so WORK keeps watching that
        // thread.
        if (!executionThreadService.isExecute(executionThreadForMonitoring)) {
            executionThreadForMonitoring = executionThreadService.getAllWorks().stream()
                    .filter(t -> Objects.equals(t.getApplicationId(), application.getId()) &&
                            (t.getApplicationInstanceId() == null || Objects.equals(t.getApplicationInstanceId(), id)))
                    .findFirst().orElse(null);
            if (executionThreadForMonitoring != null) {
                logger.debug("current thread stopped. starting monitoring another one {}", executionThreadForMonitoring.getId());
            } else {
                result = transition.buildResult(State.STOP_ALL_THREADS_1_1, event, "go");
            }
        }
        // Null keeps the machine in WORK until the next update.
        return result;
    }

    private TransitionResult execStopAllThread11(Object event, Transition transition) {
        // Collected once here and reused by every later stage, including getAllAppThreads and
        // trigger disabling.
        allApps = new ArrayList<>();
        allApps.add(application);
        allApps.addAll(applicationService.findAllDescendants(application));
        stoppedAppExecutionThreads = getAllAppThreads();
        // Stop requests are issued without waiting; STOP_ALL_THREADS_1_2 polls for completion.
        stoppedAppExecutionThreads.forEach(executionThreadService::stop);
        return transition.buildResult(State.STOP_ALL_THREADS_1_2, event, "go");
    }

    private TransitionResult execStopAllThread12(Object event, Transition transition) {
        // Advances when the list is empty or none of its threads still executes; otherwise null
        // keeps polling on later updates.
        if (CollectionUtils.isEmpty(stoppedAppExecutionThreads) ||
                stoppedAppExecutionThreads.stream().noneMatch(executionThreadService::isExecute)) {
            return transition.buildResult(State.EXEC_PRE_STOP_1, event, "go");
        }
        return null;
    }

    private TransitionResult execPreStop1(Object event, Transition transition) {
        // Pre-stop contexts, trigger disabling and STOP commands run only when the dynamic service
        // finds at most one entry for this application; otherwise the machine jumps to the final
        // thread stop and the triggers stay enabled.
        if (applicationDynamicService.find(application).size() <= 1) {
            // With no pre-stop contexts, both launching and waiting are skipped.
            if (CollectionUtils.isEmpty(application.getExecutionContextsForPreStop())) {
                return transition.buildResult(State.STOP_ALL_CFG_START, event, null);
            }
            logger.debug("execute stop app {}:{} cfgs count {}", application.getId(), id,
                    application.getExecutionContextsForPreStop().size());
            // Taken before launching, so the 50-second limit covers the whole pre-stop run.
            stopMonitoringThreadStart = new Date();
            executionThreadStop = executionThreadService.execute(application.getExecutionContextsForPreStop().stream()
                            .map(id -> executionContextService.findOne(id).get())
                            .map(ec -> processor.getCommandService().build(moduleConfigurationService.findOne(ec.getConfigurationId()).get(), CommandType.EXECUTE, ec))
                            .collect(Collectors.toList()),
                    0, null, application.getId(), this.id);
            return transition.buildResult(State.EXEC_PRE_STOP_2, event, "go");
        } else {
            return transition.buildResult(State.STOP_ALL_THREADS_2_1, event, null);
        }
    }

    private TransitionResult execPreStop2(Object event, Transition transition) {
        if (executionThreadStop != null && executionThreadService.isExecute(executionThreadStop)) {
            // Example: launched at T and still executing at T+50001 ms, the thread is stopped and
            // the sequence moves on; at T+49000 ms the method returns null and waits.
            if (stopMonitoringThreadStart.getTime() + 50000 < System.currentTimeMillis()) {
                logger.debug("need stop executionThreadStop {}", executionThreadStop.getId());
                executionThreadService.stop(executionThreadStop);
                return transition.buildResult(State.STOP_ALL_CFG_START, event, "go");
            }
        } else {
            // Also reached when the pre-stop thread has already finished.
            return transition.buildResult(State.STOP_ALL_CFG_START, event, "go");
        }
        return null;
    }

    private TransitionResult execStopAllCfgStart(Object event, Transition transition) {
        logger.debug("disable all system triggers");
        // Unlike start, this covers the application and every descendant, executable or not.
        allApps.forEach(a -> enableSystemEC(a, false));
        return transition.buildResult(State.EXECUTE_STOP_1, event, "go");
    }

    private TransitionResult execExecuteStop1(Object event, Transition transition) {
        // One STOP command is built per module configuration of each app in allApps, with no
        // execution context, and all go into a single thread.
        execStopExecutionThread = executionThreadService.execute(
                allApps.stream()
                        .flatMap(a -> moduleConfigurationService.find(a).stream()
                                .map(c -> processor.getCommandService().build(c, CommandType.STOP, null))
                        ).collect(Collectors.toList()),
                null, null, application.getId(), id);
        // Set after execute returns, so the 10-second limit counts from the launch of the thread.
        execStopCommandStart = new Date();
        return transition.buildResult(State.EXECUTE_STOP_2, event, "go");
    }

    private TransitionResult execExecuteStop2(Object event, Transition transition) {
        if (execStopExecutionThread != null && executionThreadService.isExecute(execStopExecutionThread)) {
            // Example: launched at T and still executing at T+10001 ms, the thread is stopped with
            // a warning and the final thread stop follows anyway.
            if (execStopCommandStart.getTime() + 10000 < System.currentTimeMillis()) {
                logger.warn("Can't stop app {}:{}", application.getId(), application.getName());
                executionThreadService.stop(execStopExecutionThread);
                return transition.buildResult(State.STOP_ALL_THREADS_2_1, event, "go");
            }
        } else {
            return transition.buildResult(State.STOP_ALL_THREADS_2_1, event, "go");
        }
        return null;
    }

    private TransitionResult execStopAllThread21(Object event, Transition transition) {
        // Gathered anew, so threads started since the first phase, such as a still-running STOP
        // command thread, are included.
        stoppedAppExecutionThreads = getAllAppThreads();
        stoppedAppExecutionThreads.forEach(executionThreadService::stop);
        return transition.buildResult(State.STOP_ALL_THREADS_2_2, event, "go");
    }

    private TransitionResult execStopAllThread22(Object event, Transition transition) {
        if (CollectionUtils.isEmpty(stoppedAppExecutionThreads) ||
                stoppedAppExecutionThreads.stream().noneMatch(executionThreadService::isExecute)) {
            // Reaching STOP ends the machine; stop's wait loop and isExecuted observe it.
            logger.info("Application stopped {}:{}:{}", application.getName(), application.getId(), id);
            return transition.buildResult(State.STOP, event, null);
        }
        return null;
    }

    /**
     * Each call runs the current state's handler once, so waits and timeouts progress only as
     * often as update is called.
     */
    public void update() {
        try {
            fsm.fire(null);
            if (fsm.getLastException() != null) {
                throw fsm.getLastException();
            }
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        } finally {
            fsm.setLastException(null);
        }
    }

    /**
     * Matches threads of any app in allApps whose instance id is null or equals this executor's
     * id; returns an empty list while allApps is null.
     */
    private List<IExecutionThreadBean> getAllAppThreads() {
        return executionThreadService.getAllWorks().stream()
                .filter(t -> allApps != null && allApps.stream()
                        .anyMatch(a -> Objects.equals(t.getApplicationId(), a.getId()) &&
                                (t.getApplicationInstanceId() == null || Objects.equals(t.getApplicationInstanceId(), id))))
                .collect(Collectors.toList());
    }

    private void enableSystemEC(ApplicationBean application, Boolean enable) {
        // Only contexts that still exist, have a SYSTEM trigger and differ in enable flag are
        // changed, each through a copy from getCopyForChange, so contexts already in the wanted
        // state are not rewritten.
        application.getExecutionContextsSystem().stream()
                .map(executionContextService::findOne)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(ec -> ec.getTriggerType() == TriggerType.SYSTEM && ec.getEnable() != enable)
                .forEach(ec -> {
                    ec = ec.getCopyForChange();
                    ec.setEnable(enable);
                    executionContextService.update(ec, false);
                });
    }

    /**
     * Blocks the caller until the machine reaches STOP, sleeping threadUpdatePeriod between
     * checks; progress depends on update being called from elsewhere, and an interrupt is only
     * logged, so the loop continues.
     */
    public void stop() {
        setNeedStop();
        while (!fsm.isInFinaleState()) {
            try {
                Thread.sleep(threadUpdatePeriod);
            } catch (InterruptedException e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
            }
        }
        logger.info("Application {}:{} stopped manually", application.getId(), application.getName());
    }

    public void setNeedStop() {
        try {
            // Asks every working thread of this application and instance to stop at once; a
            // failure is logged so that the flag below is still set.
            executionThreadService.getAllWorks().stream()
                    .filter(t -> Objects.equals(t.getApplicationId(), application.getId()) &&
                            (t.getApplicationInstanceId() == null || Objects.equals(t.getApplicationInstanceId(), id)))
                    .forEach(t -> {
                        logger.debug("need stop executionThread {}", t.getId());
                        executionThreadService.stop(t);
                    });
        } catch (Exception e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
        try {
            Thread.sleep(threadUpdatePeriod);
        } catch (InterruptedException e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
        // Set last, after one update period, so execStateWork sees it only after the direct stop
        // requests have been sent.
        needStop = true;
    }

    public Long getId() {
        return id;
    }

    public boolean isWork() {
        return fsm.isInWorkState();
    }
    public boolean isExecuted() {
        return fsm.isInFinaleState();
    }
    public ApplicationBean getApplication() {
        return application;
    }
}
