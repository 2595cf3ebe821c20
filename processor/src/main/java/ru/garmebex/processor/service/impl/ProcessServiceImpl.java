/*
 * Keeps one running module instance per configuration in a map keyed by configuration id, and runs
 * EXECUTE commands against it. execute checks that the configuration and context are ready,
 * getOrStart creates and starts the module under a lock on the map, the shared SourceInputService
 * builds the input, and run calls the module. For a module that is not thread-safe, run holds that
 * process's fair lock while the module works. call wraps every module call so that it runs with
 * the module's class loader and rethrows what the module threw. stop, stopModule and stopAll
 * remove map entries and call the module's stop, and the query methods read the same map.
 */
package ru.garmebex.processor.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.module.Module;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.ProcessActionBean;
import ru.garmebex.processor.dto.executions.ExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.executions.ProcessBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.ProcessState;
import ru.garmebex.processor.ext.LoggerExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.ThreadUtils;
import ru.garmebex.processor.service.input.SourceInputService;
import ru.garmebex.processor.service.process.ProcessService;

/**
 * Processes: one module instance per configuration, started by the configuration's first EXECUTE
 * command and ended by a STOP command, a change or removal of the configuration, a change of its
 * module or the end of the engine. Module code runs with the module's class loader as the
 * thread's context class loader; a module that is not thread-safe runs one execution at a time.
 */
public class ProcessServiceImpl implements ProcessService {

    private final Processor processor;
    private final ModuleDefinitionExtTools moduleDefinitionExtTools;
    private final LoggerExtTools loggerExtTools;
    /**
     * When true, the failure log of execute passes the exception as a trailing argument so that
     * its stack trace is printed; otherwise only the message is logged.
     */
    private final boolean logErrorPrint;
    /**
     * One for the engine: it keeps the positions its NEW sources have read up to.
     */
    private final SourceInputService sourceInputService;

    /**
     * Source of process ids; each started process takes the next value, so ids never repeat within
     * one engine run.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * Running processes by configuration id. An entry is added only after the module's start
     * returned, and removed before its stop is called.
     */
    private final Map<Long, Work> works = new ConcurrentHashMap<>();

    /**
     * A running process.
     */
    private static class Work {
        final ProcessBean bean;
        final Module module;
        final IModuleDefinitionBean moduleDefinition;
        final ConfigurationToolImpl tool;
        /**
         * Null for a thread-safe module, which then runs executions at the same time. Otherwise
         * the lock is fair, so waiting commands run in arrival order.
         */
        final ReentrantLock lock;
        /**
         * The commands executing right now; run adds and removes them, and getCurrentWorkCommands
         * reads a copy.
         */
        final List<ICommandBean> commands = new CopyOnWriteArrayList<>();

        Work(ProcessBean bean, Module module, IModuleDefinitionBean moduleDefinition, ConfigurationToolImpl tool) {
            this.bean = bean;
            this.module = module;
            this.moduleDefinition = moduleDefinition;
            this.tool = tool;
            // Only an explicit FALSE asks for the lock, so a null threadSafe counts as
            // thread-safe.
            this.lock = Boolean.FALSE.equals(moduleDefinition.getThreadSafe()) ? new ReentrantLock(true) : null;
        }
    }

    /**
     * Module code that may throw.
     */
    private interface ModuleCall {
        /**
         * Lets call take module code that throws checked exceptions.
         */
        void run() throws Exception;
    }

    public ProcessServiceImpl(Processor processor, ModuleDefinitionExtTools moduleDefinitionExtTools, LoggerExtTools loggerExtTools,
                              boolean logErrorPrint) {
        this.processor = processor;
        this.moduleDefinitionExtTools = moduleDefinitionExtTools;
        this.loggerExtTools = loggerExtTools;
        this.logErrorPrint = logErrorPrint;
        this.sourceInputService = new SourceInputService(processor);
    }

    /**
     * Runs an EXECUTE command: its configuration and context must be ready, and its input is its
     * dummy values when it has them, otherwise what the context sources give. The module's output
     * messages become the command's EXECUTE action. Returns whether the command completed; a
     * failure rejects it and is logged when the configuration logs errors.
     */
    boolean execute(CommandBean command, ExecutionThreadServiceImpl.Item item, ExecutionThreadBean thread,
                    ExecutionThreadServiceImpl executionThreadService) {
        // The configuration is looked up again by id rather than taken from the command, so a
        // removed or not-ready configuration rejects the command.
        IModuleConfigurationBean configuration = processor.getModuleConfigurationService().findOne(command.getConfiguration().getId())
                .filter(processor.getModuleConfigurationService()::isReady)
                .orElse(null);
        if (configuration == null) {
            command.setReject(new Date(), "configuration is not ready");
            return false;
        }
        // The context must still exist, be enabled, not be marked removed and belong to the same
        // configuration as the command.
        IExecutionContextBean executionContext = Optional.ofNullable(command.getExecutionContext())
                .flatMap(ec -> processor.getExecutionContextService().findOne(ec.getId()))
                .filter(ec -> Boolean.TRUE.equals(ec.getEnable()) && ec.getRemove() == null
                        && Objects.equals(ec.getConfigurationId(), configuration.getId()))
                .orElse(null);
        if (executionContext == null) {
            command.setReject(new Date(), "execution context is not ready");
            return false;
        }
        Work work = null;
        ExecutionContextToolImpl tool = null;
        try {
            // Starts the process on the configuration's first execution; if the module is being
            // updated or is not installed this throws, and work stays null.
            work = getOrStart(configuration);
            // A dummy command gets exactly one input list holding one action of its own values, so
            // context sources are never read for it, and NEW positions do not move.
            List<List<IAction>> inputs = command.isDummy()
                    ? List.of(List.of(SourceInputService.valuesAction(command.getDummyValues())))
                    : sourceInputService.getInputs(executionContext, item.caller, item.callerValues);
            // The tool ties this execution to the thread service, this service, the inputs and the
            // command; the module writes its output messages through it.
            tool = new ExecutionContextToolImpl(executionThreadService, this, work.moduleDefinition, executionContext, inputs, command, thread);
            run(work, command, executionContext, tool);
        } catch (Exception e) {
            // An overrun has rejected the command already and interrupted the module.
            if (command.getReject() == null) {
                command.setReject(new Date(), e.getMessage() != null ? e.getMessage() : e.getClass().getName());
            }
            // Only an explicit FALSE for logErrors silences the log; null logs.
            if (!Boolean.FALSE.equals(configuration.getLogErrors())) {
                // A trailing exception argument makes the log print its stack trace.
                Object[] args = {configuration.getName(), executionContext.getName(), command.getPosition(), e.getMessage(), e};
                // work is null when the process could not be started, so the log is then
                // attributed to this class instead of the module class.
                loggerExtTools.error(work != null ? work.module.getClass() : getClass(), "{}::{} position {} failed: {}",
                        logErrorPrint ? args : Arrays.copyOf(args, args.length - 1));
            }
            return false;
        }
        // An overrun rejected the command while the module still ran; its late output is dropped.
        if (command.getReject() != null) {
            return false;
        }
        // The list is copied before appending, and then set back on the command.
        List<IProcessActionBean> actions = new ArrayList<>(command.getProcessActions());
        // The new action is numbered after those already on the command; with two existing actions
        // it gets 3.
        actions.add(new ProcessActionBean(command, actions.size() + 1L, ActionType.EXECUTE, tool.getMessages(), null, null));
        command.setProcessActions(actions);
        return true;
    }

    private void run(Work work, CommandBean command, IExecutionContextBean executionContext, ExecutionContextToolImpl tool) throws Exception {
        // Waiting for the lock can be interrupted, so an interrupted thread gives up waiting with
        // InterruptedException, which execute turns into a rejection.
        if (work.lock != null) {
            work.lock.lockInterruptibly();
        }
        // The time is taken after the lock is acquired, so waiting for the lock does not count as
        // work time.
        long start = System.currentTimeMillis();
        work.commands.add(command);
        // The process-wide tool points at this context only while the module runs, and the finally
        // block clears it again.
        work.tool.setExecutionContext(executionContext);
        try {
            call(work.module, () -> work.module.execute(tool));
        } finally {
            work.tool.setExecutionContext(null);
            work.commands.remove(command);
            // Added in the finally block, so failed executions count toward the process's work
            // time too.
            work.bean.addWorkTime(System.currentTimeMillis() - start);
            if (work.lock != null) {
                work.lock.unlock();
            }
        }
    }

    /**
     * The configuration's process, started first when none runs. A module being updated starts no
     * process.
     */
    private Work getOrStart(IModuleConfigurationBean configuration) throws Exception {
        // Fast path without the lock; the second lookup under the lock keeps two commands from
        // starting the same configuration twice.
        Work work = works.get(configuration.getId());
        if (work != null) {
            return work;
        }
        synchronized (works) {
            work = works.get(configuration.getId());
            if (work != null) {
                return work;
            }
            // If the module is not installed this throws, and no process is recorded.
            IModuleDefinitionBean moduleDefinition = moduleDefinition(configuration);
            if (moduleDefinition.isInUpdatePhase()) {
                throw new MainException("module " + moduleDefinition.getName() + " is being updated");
            }
            // The definition is read a second time after the instance is created, and the tool is
            // built from that fresh copy.
            Module module = moduleDefinitionExtTools.getInstance(moduleDefinition);
            // A lazily loaded module knows its home directory only after the instance is made.
            moduleDefinition = moduleDefinition(configuration);
            ConfigurationToolImpl tool = new ConfigurationToolImpl(processor, loggerExtTools, configuration.getId(), moduleDefinition,
                    moduleDefinitionExtTools.getFileTool(moduleDefinition), module.getClass());
            work = new Work(new ProcessBean(ids.incrementAndGet(), configuration.getId()), module, moduleDefinition, tool);
            // The module is started before the entry is stored. If start throws, nothing is put,
            // and the next command tries to start the process again.
            call(module, () -> module.start(tool));
            work.bean.setState(ProcessState.WORK);
            works.put(configuration.getId(), work);
            return work;
        }
    }

    private IModuleDefinitionBean moduleDefinition(IModuleConfigurationBean configuration) {
        return moduleDefinitionExtTools.findOne(configuration.getModuleName())
                .orElseThrow(() -> new MainException("module " + configuration.getModuleName() + " is not installed"));
    }

    private static void call(Module module, ModuleCall moduleCall) throws Exception {
        // A one-element array carries the module's exception out of the lambda, which cannot throw
        // checked exceptions, so it can be rethrown here to the caller.
        Exception[] error = new Exception[1];
        ThreadUtils.runInClassLoader(module.getClass().getClassLoader(), () -> {
            try {
                moduleCall.run();
            } catch (Exception e) {
                error[0] = e;
            }
            return null;
        });
        if (error[0] != null) {
            throw error[0];
        }
    }

    /**
     * Ends the configuration's process, if one runs; a module that is not thread-safe finishes its
     * running execution first.
     */
    void stop(Long configurationId) {
        // Removing the entry first means a later EXECUTE for the same configuration starts a new
        // process, not this stopping one.
        Work work = works.remove(configurationId);
        if (work == null) {
            return;
        }
        work.bean.setState(ProcessState.STOP);
        if (work.lock != null) {
            // This wait cannot be interrupted, so the module's running execution always ends
            // before its stop is called.
            work.lock.lock();
        }
        try {
            // A failure of the module's stop is only logged; the stop time is still set in the
            // finally block.
            call(work.module, work.module::stop);
        } catch (Exception e) {
            loggerExtTools.error(work.module.getClass(), "stop of process {} failed: {}", work.bean.getId(), e.getMessage());
        } finally {
            if (work.lock != null) {
                work.lock.unlock();
            }
            work.bean.setStop(new Date());
        }
    }

    /**
     * Ends the processes of the configurations using the module.
     */
    void stopModule(String moduleName) {
        // The matching ids are collected first, so stop removes map entries only after the scan is
        // done.
        works.entrySet().stream()
                .filter(e -> Objects.equals(e.getValue().moduleDefinition.getName(), moduleName))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList())
                .forEach(this::stop);
    }

    void stopAll() {
        // Iterates a copy of the keys, because stop removes entries from the map.
        new ArrayList<>(works.keySet()).forEach(this::stop);
    }

    @Override
    public List<IProcessBean> getAllWork() {
        // Returns the live process beans of the running processes, not copies of them.
        return works.values().stream().map(w -> (IProcessBean) w.bean).collect(Collectors.toList());
    }

    @Override
    public List<IProcessBean> getAllWork(IContainerBean container) {
        // Ids of the configurations in the container; a process is kept when its configuration id
        // is among them.
        List<Long> ids = processor.getModuleConfigurationService().find(container).stream()
                .map(IModuleConfigurationBean::getId).collect(Collectors.toList());
        return getAllWork().stream().filter(p -> ids.contains(p.getConfigurationId())).collect(Collectors.toList());
    }

    @Override
    public IProcessBean findWork(IModuleConfigurationBean moduleConfiguration) {
        Work work = works.get(moduleConfiguration.getId());
        return work != null ? work.bean : null;
    }

    @Override
    public List<ICommandBean> getCurrentWorkCommands(IProcessBean process) {
        // Processes are matched by process id, not by configuration. The result is a copy of the
        // running commands, or an empty list when the process no longer runs.
        return works.values().stream().filter(w -> Objects.equals(w.bean.getId(), process.getId())).findFirst()
                .map(w -> (List<ICommandBean>) new ArrayList<>(w.commands)).orElse(new ArrayList<>());
    }
}
