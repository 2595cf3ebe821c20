package ru.garmebex.processor.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.ext.CommandExtTools;
import ru.garmebex.processor.other.utils.StringUtils;
import ru.garmebex.processor.service.command.CommandService;

/**
 * Commands in memory and in the core's storage.
 * <p>
 * A configuration with a dataSavePeriod other than 0 has its finished commands handed to the
 * core's storage (when the program saves data); storage is read when the program loads data.
 * Memory holds, per configuration: the commands not finished yet, the finished ones still waiting
 * for storage, the parents of commands not finished yet, the last bufferSize commands, and the
 * last threadBufferSize commands of every execution thread still running. Queries merge memory with storage; a command in memory wins
 * over its stored copy.
 */
public class CommandServiceImpl implements CommandService {

    private final Processor processor;
    private final CommandExtTools commandExtTools;
    private final boolean dbLoadData;
    private final boolean dbSaveData;

    private final Map<Long, AtomicLong> counters = new ConcurrentHashMap<>();
    private final Map<Long, ConcurrentSkipListMap<Long, CommandBean>> memory = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Delayed> autoExecuting = new ConcurrentLinkedQueue<>();

    /**
     * Commands queued for the scheduler, due at a tick.
     */
    static class Delayed {
        final List<ICommandBean> commands;
        final long dueTick;

        Delayed(List<ICommandBean> commands, long dueTick) {
            this.commands = commands;
            this.dueTick = dueTick;
        }
    }

    public CommandServiceImpl(Processor processor, CommandExtTools commandExtTools, boolean dbLoadData, boolean dbSaveData) {
        this.processor = processor;
        this.commandExtTools = commandExtTools;
        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;
    }

    @Override
    public ICommandBean build(IModuleConfigurationBean moduleConfiguration, CommandType type, IExecutionContextBean executionContext) {
        long position = getPositionCounter(moduleConfiguration.getId()).incrementAndGet();
        return new CommandBean(moduleConfiguration, position, type, executionContext, null, null, null, null,
                executionContext != null ? executionContext.getMaxWorkInterval() : -1, null, null, null, null, null, false);
    }

    /**
     * A command built with the given one as its parent.
     */
    CommandBean build(IModuleConfigurationBean moduleConfiguration, IExecutionContextBean executionContext, ICommandBean parent) {
        long position = getPositionCounter(moduleConfiguration.getId()).incrementAndGet();
        return new CommandBean(moduleConfiguration, position, CommandType.EXECUTE, executionContext, null, parent, null, null,
                executionContext.getMaxWorkInterval(), null, null, null, null, null, false);
    }

    @Override
    public void addToAutoExecutingList(List<ICommandBean> commands, int delay) {
        autoExecuting.add(new Delayed(new ArrayList<>(commands), processor.getStatisticsService().getTriggerSchedulerCounter() + delay));
    }

    /**
     * Takes the queued commands due at the tick, all of them when force is set.
     */
    List<Delayed> takeAutoExecuting(long tick, boolean force) {
        List<Delayed> result = new ArrayList<>();
        autoExecuting.removeIf(d -> {
            if (force || d.dueTick <= tick) {
                result.add(d);
                return true;
            }
            return false;
        });
        return result;
    }

    /**
     * Keeps a command a thread has taken in memory.
     */
    void register(CommandBean command) {
        memory.computeIfAbsent(command.getConfiguration().getId(), k -> new ConcurrentSkipListMap<>()).put(command.getPosition(), command);
    }

    /**
     * Hands a finished command to storage when its configuration is stored, and trims memory.
     */
    void finished(CommandBean command) {
        Long id = command.getConfiguration().getId();
        Optional<IModuleConfigurationBean> configuration = processor.getModuleConfigurationService().findOne(id);
        if (configuration.map(this::isSaving).orElse(false)) {
            commandExtTools.create(command);
        }
        trim(id);
    }

    /**
     * Drops from memory what its rules no longer keep, for every configuration.
     */
    void trimAll() {
        new ArrayList<>(memory.keySet()).forEach(this::trim);
    }

    private void trim(Long configurationId) {
        ConcurrentSkipListMap<Long, CommandBean> commands = memory.get(configurationId);
        if (commands == null) {
            return;
        }
        Optional<IModuleConfigurationBean> configuration = processor.getModuleConfigurationService().findOne(configurationId);
        long bufferSize = configuration.map(c -> c.getBufferSize() != null ? c.getBufferSize() : 0L).orElse(0L);
        long threadBufferSize = configuration.map(c -> c.getThreadBufferSize() != null ? c.getThreadBufferSize() : 0L).orElse(0L);
        boolean saving = configuration.map(this::isSaving).orElse(false);
        Set<Long> threads = processor.getExecutionThreadService().getAllWorks().stream().map(IIdGet::getId).collect(Collectors.toSet());
        // The parents of the commands still to finish, which may read them as input.
        Set<List<Long>> parents = memory.values().stream().flatMap(m -> m.values().stream())
                .filter(c -> c.getStop() == null && c.getParentCfgId() != null)
                .map(c -> List.of(c.getParentCfgId(), c.getParentPosition()))
                .collect(Collectors.toSet());
        Map<Long, Integer> perThread = new HashMap<>();
        int index = 0;
        for (CommandBean command : commands.descendingMap().values()) {
            boolean inThreadBuffer = command.getThreadId() != null && threads.contains(command.getThreadId())
                    && perThread.merge(command.getThreadId(), 1, Integer::sum) <= threadBufferSize;
            boolean keep = index++ < bufferSize || inThreadBuffer
                    || command.getStop() == null
                    || (saving && !command.isSaved())
                    || parents.contains(List.of(configurationId, command.getPosition()));
            if (!keep) {
                commands.remove(command.getPosition(), command);
            }
        }
    }

    private boolean isSaving(IModuleConfigurationBean configuration) {
        return dbSaveData && configuration.getDataSavePeriod() != null && configuration.getDataSavePeriod() != 0;
    }

    private Collection<CommandBean> inMemory(Long configurationId) {
        ConcurrentSkipListMap<Long, CommandBean> commands = memory.get(configurationId);
        return commands != null ? commands.values() : List.of();
    }

    private Stream<CommandBean> inMemory(IExecutionContextBean executionContext) {
        return inMemory(executionContext.getConfigurationId()).stream()
                .filter(c -> c.getExecutionContext() != null && Objects.equals(c.getExecutionContext().getId(), executionContext.getId()));
    }

    /**
     * Stored and memory commands of one configuration in position order; memory wins.
     */
    private static List<ICommandBean> merge(List<ICommandBean> stored, Stream<? extends ICommandBean> inMemory) {
        Map<Long, ICommandBean> result = new TreeMap<>();
        stored.forEach(c -> result.put(c.getPosition(), c));
        inMemory.forEach(c -> result.put(c.getPosition(), c));
        return new ArrayList<>(result.values());
    }

    private static List<ICommandBean> last(List<ICommandBean> commands, int count) {
        return new ArrayList<>(commands.subList(Math.max(0, commands.size() - Math.max(count, 0)), commands.size()));
    }

    @Override
    public List<ICommandBean> findLast(IModuleConfigurationBean moduleConfiguration, int count) {
        List<ICommandBean> stored = dbLoadData ? commandExtTools.findByConfigurationIdOrderByPositionDesc(moduleConfiguration, 0, count) : List.of();
        return last(merge(stored, inMemory(moduleConfiguration.getId()).stream()), count);
    }

    @Override
    public List<ICommandBean> findLast(IExecutionContextBean executionContext, int count) {
        List<ICommandBean> stored = dbLoadData ? commandExtTools.findByExecutionContextIdOrderByPositionDesc(executionContext, 0, count) : List.of();
        return last(merge(stored, inMemory(executionContext)), count);
    }

    /**
     * The last commands over all configurations of the container, by creation time.
     */
    @Override
    public List<ICommandBean> findLast(IContainerBean container, int count) {
        List<ICommandBean> result = processor.getModuleConfigurationService().find(container).stream()
                .flatMap(c -> findLast(c, count).stream())
                .sorted(Comparator.comparing(ICommandBean::getCreated))
                .collect(Collectors.toList());
        return last(result, count);
    }

    @Override
    public List<ICommandBean> find(IModuleConfigurationBean moduleConfiguration, Date from, Date to) {
        List<ICommandBean> stored = dbLoadData ? commandExtTools.findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(moduleConfiguration, from, to) : List.of();
        return merge(stored, inMemory(moduleConfiguration.getId()).stream().filter(created(from, to)));
    }

    @Override
    public List<ICommandBean> find(IExecutionContextBean executionContext, Date from, Date to) {
        List<ICommandBean> stored = dbLoadData ? commandExtTools.findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(executionContext, from, to) : List.of();
        return merge(stored, inMemory(executionContext).filter(created(from, to)));
    }

    /**
     * A null from is the beginning of time and a null to is now, as in storage.
     */
    private static Predicate<ICommandBean> created(Date from, Date to) {
        long start = from != null ? from.getTime() : 0L;
        long end = to != null ? to.getTime() : System.currentTimeMillis();
        return c -> c.getCreated().getTime() >= start && c.getCreated().getTime() <= end;
    }

    @Override
    public List<ICommandBean> find(IModuleConfigurationBean moduleConfiguration, Long from, Long to) {
        return find(moduleConfiguration, from, to, null);
    }

    @Override
    public List<ICommandBean> find(IExecutionContextBean executionContext, Long from, Long to) {
        return find(executionContext, from, to, null);
    }

    /**
     * Only commands in memory carry a thread, so a thread id searches memory alone.
     */
    @Override
    public List<ICommandBean> find(IModuleConfigurationBean moduleConfiguration, Long from, Long to, Long threadId) {
        List<ICommandBean> stored = dbLoadData && threadId == null
                ? commandExtTools.findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(moduleConfiguration, from, to)
                : List.of();
        return merge(stored, inMemory(moduleConfiguration.getId()).stream().filter(range(from, to, threadId)));
    }

    @Override
    public List<ICommandBean> find(IExecutionContextBean executionContext, Long from, Long to, Long threadId) {
        List<ICommandBean> stored = dbLoadData && threadId == null
                ? commandExtTools.findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(executionContext, from, to, 0, Integer.MAX_VALUE)
                : List.of();
        return merge(stored, inMemory(executionContext).filter(range(from, to, threadId)));
    }

    /**
     * Positions count per configuration, so the range applies to each configuration of the
     * container; the result is ordered by creation time.
     */
    @Override
    public List<ICommandBean> find(IContainerBean container, Long from, Long to, Long threadId) {
        return processor.getModuleConfigurationService().find(container).stream()
                .flatMap(c -> find(c, from, to, threadId).stream())
                .sorted(Comparator.comparing(ICommandBean::getCreated))
                .collect(Collectors.toList());
    }

    private static Predicate<ICommandBean> range(Long from, Long to, Long threadId) {
        return c -> c.getPosition() > from && c.getPosition() <= to && (threadId == null || Objects.equals(threadId, c.getThreadId()));
    }

    @Override
    public List<ICommandBean> find(IModuleConfigurationBean moduleConfiguration, Date from, Date to, boolean isStringSearch,
                                   String stringValue, Double min, Double max, String path) {
        return find(moduleConfiguration, from, to).stream()
                .filter(c -> matches(c, isStringSearch, stringValue, min, max, path))
                .collect(Collectors.toList());
    }

    @Override
    public List<ICommandBean> find(IExecutionContextBean executionContext, Date from, Date to, boolean isStringSearch,
                                   String stringValue, Double min, Double max, String path) {
        return find(executionContext, from, to).stream()
                .filter(c -> matches(c, isStringSearch, stringValue, min, max, path))
                .collect(Collectors.toList());
    }

    /**
     * Whether a message value of the command matches. A text search matches values whose text
     * contains stringValue; a number search matches numbers (or numeric text) within [min, max],
     * a null bound being open. A path of field names joined with "." leads into object values;
     * an object array is searched element by element.
     */
    private static boolean matches(ICommandBean command, boolean isStringSearch, String stringValue, Double min, Double max, String path) {
        List<String> names = StringUtils.isBlank(path) ? List.of() : List.of(path.trim().split("\\."));
        return command.getProcessActions().stream()
                .map(IProcessActionBean::getDataList)
                .flatMap(List::stream)
                .map(IProcessActionMessageBean::getValue)
                .flatMap(v -> resolve(v, names))
                .anyMatch(v -> isStringSearch ? stringValue != null && v != null && String.valueOf(v).contains(stringValue)
                        : inRange(v, min, max));
    }

    private static Stream<Object> resolve(Object value, List<String> names) {
        if (value instanceof ObjectArray) {
            ObjectArray array = (ObjectArray) value;
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                items.add(array.get(i));
            }
            return items.stream().flatMap(v -> resolve(v, names));
        }
        if (names.isEmpty()) {
            return Stream.of(value);
        }
        if (value instanceof ObjectElement) {
            return ((ObjectElement) value).getFields().stream()
                    .filter(f -> Objects.equals(f.getName(), names.get(0)))
                    .map(ObjectField::getValue)
                    .flatMap(v -> resolve(v, names.subList(1, names.size())));
        }
        return Stream.empty();
    }

    private static boolean inRange(Object value, Double min, Double max) {
        Double number = null;
        if (value instanceof Number) {
            number = ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                number = Double.valueOf(((String) value).trim());
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        return number != null && (min == null || number >= min) && (max == null || number <= max);
    }

    /**
     * Stored commands plus the ones in memory not stored yet.
     */
    @Override
    public int count(IModuleConfigurationBean moduleConfiguration, Long threadId) {
        Collection<CommandBean> inMemory = inMemory(moduleConfiguration.getId());
        if (threadId != null) {
            return (int) inMemory.stream().filter(c -> Objects.equals(threadId, c.getThreadId())).count();
        }
        long stored = dbLoadData ? commandExtTools.count(moduleConfiguration) : 0;
        return (int) (stored + inMemory.stream().filter(c -> !c.isSaved()).count());
    }

    @Override
    public int count(IContainerBean container, Long threadId) {
        return processor.getModuleConfigurationService().find(container).stream().mapToInt(c -> count(c, threadId)).sum();
    }

    /**
     * 0 when the configuration has no command.
     */
    @Override
    public Long getLastExistCommandPosition(IModuleConfigurationBean moduleConfiguration) {
        List<ICommandBean> last = findLast(moduleConfiguration, 1);
        return last.isEmpty() ? 0L : last.get(0).getPosition();
    }

    @Override
    public Long getLastCommandPosition(IModuleConfigurationBean moduleConfiguration) {
        return getPositionCounter(moduleConfiguration.getId()).get();
    }

    /**
     * A counter starts at the configuration's last stored position (0 without one).
     */
    @Override
    public AtomicLong getPositionCounter(Long moduleConfigurationId) {
        return counters.computeIfAbsent(moduleConfigurationId, id -> new AtomicLong(dbLoadData
                ? processor.getModuleConfigurationService().findOne(id)
                .map(c -> commandExtTools.findByConfigurationIdOrderByPositionDesc(c, 0, 1))
                .flatMap(list -> list.stream().map(ICommandBean::getPosition).findFirst())
                .orElse(0L)
                : 0L));
    }

    /**
     * Drops the finished commands; the ones not stored yet are already in the core's queue.
     */
    @Override
    public void cleanCache() {
        memory.values().forEach(commands -> commands.values().removeIf(c -> c.getStop() != null));
    }
}
