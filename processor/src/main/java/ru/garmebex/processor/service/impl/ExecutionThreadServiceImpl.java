/*
 * Tracks each live thread in works, a map from thread id to Work, which holds the queue of Items,
 * a latch released at the end, and the ticks at which the thread and its current command started.
 * start numbers the thread, registers and queues its commands, then submits run to the executor
 * under the main class loader. run drains the queue through runItem, which stops or executes
 * through ProcessServiceImpl, marks the command finished and, on completion, calls trigger. Ticks
 * are the statistics service's trigger scheduler counter. checkWorkIntervals compares them with
 * the limits and sets stop marks or interrupts workers. Locking on the Work keeps current and
 * currentStartTick consistent between the worker and the checker.
 */
package ru.garmebex.processor.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.dto.executions.ExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.ext.ContextSourceExtTools;
import ru.garmebex.processor.ext.LoggerExtTools;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.ThreadUtils;
import ru.garmebex.processor.service.thread.ExecutionThreadService;

/**
 * Execution threads. Each runs its command stock in order on a worker of threadAsyncExecutor:
 * an EXECUTE command on its configuration's process, a STOP command by ending that process. After
 * an EXECUTE command completes, the contexts of its nextExecutionContextList join the end of the
 * same stock, with the command as parent and its output values as their caller values; the
 * contexts with an event-driven source on the command's configuration or context each start on a
 * thread of their own, for their configuration's application. A stop request lets the running
 * command end and rejects the rest of the stock.
 */
public class ExecutionThreadServiceImpl implements ExecutionThreadService {

    private final Processor processor;
    private final CommandServiceImpl commandService;
    private final ProcessServiceImpl processService;
    private final ContextSourceExtTools contextSourceExtTools;
    private final LoggerExtTools loggerExtTools;
    private final ThreadPoolExecutor threadAsyncExecutor;
    private final ClassLoader mainClassLoader;
    /**
     * Also used when a command's own limit is null; a default of 0 or less leaves such commands
     * unlimited.
     */
    private final int threadMaxWorkModulePeriodsDefault;

    /**
     * Thread ids start at 1, because incrementAndGet runs before use.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * Holds live threads only: run removes its entry in finally, so findOne, isExecute and
     * getAllWorks forget a thread as soon as it ends.
     */
    private final Map<Long, Work> works = new ConcurrentHashMap<>();

    /**
     * A command of a stock, with the context that called it and the values that context passed.
     */
    static class Item {
        final CommandBean command;
        /**
         * Null for commands given from outside and for event-driven starts; for chained commands,
         * trigger sets it to the completed command's context.
         */
        final IExecutionContextBean caller;
        /**
         * The DATA values of the caller's completed command, as collected in trigger; null
         * whenever caller is null.
         */
        final List<Object> callerValues;

        Item(CommandBean command, IExecutionContextBean caller, List<Object> callerValues) {
            this.command = command;
            this.caller = caller;
            this.callerValues = callerValues;
        }
    }

    /**
     * A thread that has not ended.
     */
    private static class Work {
        final ExecutionThreadBean bean;
        /**
         * trigger appends to this queue from the worker itself, so the loop in run picks up
         * chained commands before it ends.
         */
        final LinkedBlockingDeque<Item> stock = new LinkedBlockingDeque<>();
        /**
         * Counted down once, in run's finally, whether the thread ended normally or failed;
         * executeSync and executeManaged wait on it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Tick at creation, measured against the thread's maxWorkInterval in checkWorkIntervals.
         */
        final long startTick;
        /**
         * Guarded by the Work's monitor, and non-null only while runItem runs.
         */
        Item current;
        long currentStartTick;

        Work(ExecutionThreadBean bean, long startTick) {
            this.bean = bean;
            this.startTick = startTick;
        }
    }

    public ExecutionThreadServiceImpl(Processor processor, CommandServiceImpl commandService, ProcessServiceImpl processService,
                                      ContextSourceExtTools contextSourceExtTools, LoggerExtTools loggerExtTools,
                                      ThreadPoolExecutor threadAsyncExecutor, ClassLoader mainClassLoader, int threadMaxWorkModulePeriodsDefault) {
        this.processor = processor;
        this.commandService = commandService;
        this.processService = processService;
        this.contextSourceExtTools = contextSourceExtTools;
        this.loggerExtTools = loggerExtTools;
        this.threadAsyncExecutor = threadAsyncExecutor;
        this.mainClassLoader = mainClassLoader;
        this.threadMaxWorkModulePeriodsDefault = threadMaxWorkModulePeriodsDefault;
    }

    @Override
    public IExecutionThreadBean execute(List<ICommandBean> commands, Integer maxWorkInterval, Long parentId,
                                        Long applicationId, Long applicationInstanceId) {
        // Returns at once: the bean is already in works and its commands are registered, but the
        // worker may not have started yet.
        return start(items(commands), maxWorkInterval, parentId, applicationId, applicationInstanceId).bean;
    }

    @Override
    public IExecutionThreadBean executeSync(List<ICommandBean> commands, Integer maxWorkInterval,
                                            Long applicationId, Long applicationInstanceId) {
        Work work = start(items(commands), maxWorkInterval, null, applicationId, applicationInstanceId);
        try {
            // An interrupt ends the wait early and returns the bean of a thread that may still be
            // running, with the interrupt flag restored.
            work.done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return work.bean;
    }

    private static List<Item> items(List<ICommandBean> commands) {
        // The cast accepts only CommandBean; any other ICommandBean throws ClassCastException
        // here, before any thread is numbered or any command registered.
        return commands.stream().map(c -> new Item((CommandBean) c, null, null)).collect(Collectors.toList());
    }

    private Work start(List<Item> items, Integer maxWorkInterval, Long parentId, Long applicationId, Long applicationInstanceId) {
        long id = ids.incrementAndGet();
        // The bean lists only the initial commands; commands that trigger queues later are in the
        // stock but not in this list.
        ExecutionThreadBean bean = new ExecutionThreadBean(id,
                items.stream().map(i -> (ICommandBean) i.command).collect(Collectors.toList()),
                maxWorkInterval, parentId, applicationId, applicationInstanceId);
        Work work = new Work(bean, tick());
        items.forEach(i -> add(work, i));
        // Put before submission, so the worker's removal in run's finally always comes after this
        // put and no ended thread stays in works.
        works.put(id, work);
        try {
            threadAsyncExecutor.execute(() -> ThreadUtils.runInClassLoader(mainClassLoader, () -> run(work)));
        } catch (RuntimeException e) {
            works.remove(id);
            throw e;
        }
        return work;
    }

    private void add(Work work, Item item) {
        // The thread id is stamped before register, so the command service records the command
        // under this thread for threadId queries.
        item.command.setThreadId(work.bean.getId());
        commandService.register(item.command);
        work.stock.add(item);
    }

    private Void run(Work work) {
        // Recorded so that checkWorkIntervals can interrupt this worker.
        work.bean.setThread(Thread.currentThread());
        try {
            Item item;
            // poll rather than take: the loop ends when the stock is empty, which includes
            // commands appended by trigger during an earlier item.
            while ((item = work.stock.poll()) != null) {
                // Once a stop is requested, each remaining command is rejected and finished
                // without running.
                if (work.bean.getNeedStop() != null) {
                    item.command.setReject(new Date(), "execution thread stopped");
                    finish(item.command);
                    continue;
                }
                // current and its start tick change together under the lock, so checkWorkIntervals
                // never pairs one command with another command's start tick.
                synchronized (work) {
                    work.current = item;
                    work.currentStartTick = tick();
                }
                try {
                    runItem(work, item);
                } finally {
                    synchronized (work) {
                        work.current = null;
                        // An overrun interrupts the worker; the next command must not inherit it.
                        Thread.interrupted();
                    }
                }
            }
        } catch (RuntimeException | Error e) {
            loggerExtTools.error(getClass(), "execution thread {} failed", work.bean.getId(), e);
            Item rest;
            while ((rest = work.stock.poll()) != null) {
                rest.command.setReject(new Date(), "execution thread failed");
                rest.command.setStop(new Date());
            }
        } finally {
            // Runs on every exit, in this order: stop time, removal from works, trimming the
            // command cache, then releasing waiters, so a waiter finds the thread already gone
            // from works.
            work.bean.setStop(new Date());
            works.remove(work.bean.getId());
            commandService.trimAll();
            work.done.countDown();
        }
        return null;
    }

    private void runItem(Work work, Item item) {
        CommandBean command = item.command;
        boolean completed = false;
        try {
            // A STOP command leaves completed false, so it never triggers further contexts.
            if (CommandType.STOP.equals(command.getType())) {
                processService.stop(command.getConfiguration().getId());
            } else {
                completed = processService.execute(command, item, work.bean, this);
            }
        } catch (RuntimeException e) {
            // A failure rejects only this command, with the exception message as text (the word
            // null when the message is null), and the thread goes on to the next item.
            command.setReject(new Date(), String.valueOf(e.getMessage()));
            loggerExtTools.error(getClass(), "command {} of configuration {} failed: {}", command.getPosition(),
                    command.getConfiguration().getId(), e.getMessage());
        }
        // Finished before trigger, so this command has its stop time before any following command
        // is queued.
        finish(command);
        if (completed) {
            // A failure in trigger is only logged; the command that already completed is not
            // rejected.
            try {
                trigger(work, command);
            } catch (RuntimeException e) {
                loggerExtTools.error(getClass(), "triggers of command {} of configuration {} failed: {}", command.getPosition(),
                        command.getConfiguration().getId(), e.getMessage());
            }
        }
    }

    private void finish(CommandBean command) {
        command.setStop(new Date());
        commandService.finished(command);
    }

    /**
     * Starts what follows a completed command: its next contexts on this thread, and the contexts
     * driven by its events on threads of their own. A context is not driven by its own commands,
     * which would run it without end.
     */
    private void trigger(Work work, CommandBean command) {
        IExecutionContextBean executionContext = command.getExecutionContext();
        // The output is every DATA value of the command's EXECUTE actions, in action order and
        // then message order.
        List<Object> output = command.getProcessActions().stream()
                .filter(a -> ActionType.EXECUTE.equals(a.getActionType()))
                .flatMap(a -> a.getDataList().stream())
                .filter(m -> MessageType.DATA.equals(m.getMessageType()))
                .map(IProcessActionMessageBean::getValue)
                .collect(Collectors.toList());
        // A context with no next list queues nothing, and ready skips a next id whose context is
        // disabled or removed, or whose configuration is not ready.
        for (Long id : executionContext.getNextExecutionContextList() != null ? executionContext.getNextExecutionContextList() : List.<Long>of()) {
            // Each next command goes to the end of this same stock, after any commands already
            // queued.
            ready(id).ifPresent(e -> add(work, new Item(commandService.build(e.getKey(), e.getValue(), command), executionContext, output)));
        }
        // Sources driven by this configuration and by this context are merged, and the command's
        // own context is filtered out. The LinkedHashSet keeps first-seen order and drops a
        // context reached both ways, so that context starts only once.
        Set<Long> driven = Stream.concat(contextSourceExtTools.findByCfgEventDriven(command.getConfiguration().getId()).stream(),
                        contextSourceExtTools.findByExecutionContextEventDriven(executionContext.getId()).stream())
                .map(IContextSourceBean::getExecutionContextId)
                .filter(id -> !Objects.equals(id, executionContext.getId()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Each driven context gets a thread of its own, with this thread as parent, no caller
        // values and no thread time limit.
        driven.forEach(id -> ready(id).ifPresent(e -> start(List.of(new Item(commandService.build(e.getKey(), e.getValue(), command), null, null)),
                null, work.bean.getId(), e.getKey().getApplicationId(), null)));
    }

    /**
     * An enabled context with its configuration, when that is ready to run.
     */
    Optional<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>> ready(Long executionContextId) {
        // Empty when the context is missing, disabled, marked removed, or its configuration is
        // missing or not ready; an enable of null counts as disabled.
        return processor.getExecutionContextService().findOne(executionContextId)
                .filter(ec -> Boolean.TRUE.equals(ec.getEnable()) && ec.getRemove() == null)
                .flatMap(ec -> processor.getModuleConfigurationService().findOne(ec.getConfigurationId())
                        .filter(processor.getModuleConfigurationService()::isReady)
                        .map(cfg -> Map.entry(cfg, ec)));
    }

    /**
     * Runs a managed context on a thread of its own with the values as its input and waits for it;
     * returns its output messages. A rejected run throws with its reject text.
     */
    List<IMessage> executeManaged(Long executionContextId, List<Object> values, CommandBean parent, ExecutionThreadBean thread) {
        // Fails at once with MainException when the target is not ready, without starting a
        // thread.
        Map.Entry<IModuleConfigurationBean, IExecutionContextBean> target = ready(executionContextId)
                .orElseThrow(() -> new MainException("execution context " + executionContextId + " is not ready"));
        CommandBean command = commandService.build(target.getKey(), target.getValue(), parent);
        command.setAsDummy(parent.getConfiguration(), parent.getExecutionContext(), parent.getPosition(), values);
        // The child thread takes the calling thread as parent and carries its application and
        // application instance.
        Work work = start(List.of(new Item(command, null, null)), null, thread.getId(), thread.getApplicationId(), thread.getApplicationInstanceId());
        try {
            // The calling worker blocks here, so its own command stays current and keeps counting
            // toward its limit; if that command overruns, the interrupt ends this wait with
            // MainException.
            work.done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MainException("interrupted", e);
        }
        // Read only after the child has ended, so a reject from a failure, a stop or an overrun is
        // seen.
        if (command.getReject() != null) {
            throw new MainException(command.getRejectText());
        }
        // Unlike trigger, this takes the DATA messages of all actions, not only EXECUTE ones, and
        // returns the messages rather than their values.
        return command.getProcessActions().stream()
                .flatMap(a -> a.getDataList().stream())
                .filter(m -> MessageType.DATA.equals(m.getMessageType()))
                .collect(Collectors.toList());
    }

    /**
     * Starts commands of the engine's own on a new thread, for the application of the first
     * command's configuration.
     */
    IExecutionThreadBean executeOwn(List<ICommandBean> commands) {
        // An empty list throws IndexOutOfBoundsException here, before any thread is started.
        Long applicationId = commands.get(0).getConfiguration().getApplicationId();
        // No time limit, no parent thread and no application instance.
        return execute(commands, null, null, applicationId, null);
    }

    /**
     * Ends the commands and threads that overran their maxWorkInterval (in ticks). A command's -1
     * means the default; 0 (and a thread's null or 0) means no limit. An overrunning command is
     * rejected and its worker interrupted.
     */
    void checkWorkIntervals(long tick) {
        // The concurrent map's view is weakly consistent, so threads started or ended during the
        // pass may or may not be checked.
        for (Work work : works.values()) {
            Integer threadLimit = work.bean.getMaxWorkInterval();
            // Example: with startTick 100 and a limit of 50, the thread is stopped at tick 151,
            // and only once, since needStop is then set.
            if (threadLimit != null && threadLimit > 0 && tick - work.startTick > threadLimit && work.bean.getNeedStop() == null) {
                stop(work.bean);
            }
            // Locked so the worker cannot swap current between the read and the interrupt.
            synchronized (work) {
                Item item = work.current;
                // An already rejected command is skipped, so one overrun interrupts the worker
                // only once.
                if (item == null || item.command.getReject() != null) {
                    continue;
                }
                // Example: a command limit of 5 is used as is; -1 or null falls back to
                // threadMaxWorkModulePeriodsDefault; 0 turns the check off.
                int limit = item.command.getMaxWorkInterval() != null && item.command.getMaxWorkInterval() >= 0
                        ? item.command.getMaxWorkInterval() : threadMaxWorkModulePeriodsDefault;
                // The comparison is strict: with a start tick of 10 and a limit of 5, the command
                // is rejected at tick 16, not at 15.
                if (limit > 0 && tick - work.currentStartTick > limit) {
                    item.command.setReject(new Date(), "maxWorkInterval " + limit + " exceeded");
                    item.command.setNeedStop(System.currentTimeMillis());
                    if (work.bean.getThread() != null) {
                        work.bean.getThread().interrupt();
                    }
                }
            }
        }
    }

    private long tick() {
        // Ticks count scheduler triggers, not milliseconds, and all the limits above are in these
        // units.
        return processor.getStatisticsService().getTriggerSchedulerCounter();
    }

    @Override
    public List<IExecutionThreadBean> getAllWorks() {
        // A snapshot of live threads only; ended ones are absent.
        return works.values().stream().map(w -> (IExecutionThreadBean) w.bean).collect(Collectors.toList());
    }

    @Override
    public Optional<IExecutionThreadBean> findOne(Long id) {
        return Optional.ofNullable(works.get(id)).map(w -> w.bean);
    }

    @Override
    public boolean isExecute(IExecutionThreadBean executionThread) {
        // A null argument gives false rather than an exception.
        return executionThread != null && works.containsKey(executionThread.getId());
    }

    @Override
    public void stop(IExecutionThreadBean executionThread) {
        Work work = works.get(executionThread.getId());
        // Unknown, ended or already stopping threads are left alone, so repeated calls keep the
        // first request time.
        if (work == null || work.bean.getNeedStop() != null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The thread flag makes run reject the queued commands, while the current command only
        // gets a needStop time; unlike an overrun, no interrupt is sent here.
        work.bean.setNeedStop(now);
        synchronized (work) {
            if (work.current != null) {
                work.current.command.setNeedStop(now);
            }
        }
    }

    @Override
    public List<ICommandBean> getCurrentCommandStockToList(IExecutionThreadBean executionThread) {
        Work work = works.get(executionThread.getId());
        // Only the commands still waiting, not the one running; an ended thread gives an empty
        // list.
        return work != null ? work.stock.stream().map(i -> (ICommandBean) i.command).collect(Collectors.toList()) : new ArrayList<>();
    }
}
