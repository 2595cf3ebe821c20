/*
 * Builds a context's input by reading each source of its type, then applying the source's filters
 * one after another through SourceFilters. MULTIPART and OBJECT_ARRAY call read again for their
 * children, so child filters apply before their parent uses the result. Command-backed sources go
 * through commands, which either takes the last finished commands or advances a kept position
 * atomically per source and configuration, and then reports it to the context source service. A
 * finished EXECUTE command becomes one action of its DATA messages.
 */
package ru.garmebex.processor.service.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.service.command.CommandService;

/**
 * The inputs of an execution context: one list of actions per top-level context source, in
 * mainOrder, each read from its source and then passed through the source's filters in mainOrder
 * (see SourceFilters). What each source type gives:
 * <ul>
 * <li>MODULE_CONFIGURATION, EXECUTION_CONTEXT: one action per finished EXECUTE command of the
 * configuration, or of the context (positions are those of its configuration), carrying the DATA
 * messages of all its process actions in order; INFO messages are not input. A command is finished
 * when it has stopped, was rejected or is stored. Which commands are read depends on the get type
 * (below).</li>
 * <li>STATIC_VALUE: one action with one message, the source's own type and value.</li>
 * <li>CALLER: one action with one message per value the caller passed, typed by its class; nothing
 * when no values were passed.</li>
 * <li>CALLER_RELATIVE_NAME: the source's text value names an execution context of the caller's
 * configuration, which is read as an EXECUTION_CONTEXT source; nothing without a caller or such a
 * context.</li>
 * <li>MULTIPART: the actions of its child sources one after another, in mainOrder, each child
 * after its own filters.</li>
 * <li>OBJECT_ARRAY: one action with one OBJECT_ARRAY message: the elements of the source's own
 * array value, then one object element per row of the child values. The values of a child are the
 * messages it gives after its own filters, in order; row k holds the k-th value of each child that
 * has one, in the field named by the child's entry in additionalParam (its index among the
 * children when additionalParam has none).</li>
 * </ul>
 * Get types: NEW and NEW_ALL take the commands after the source's last taken position, in order,
 * up to the first one not finished yet, and move the position to the last command taken; so each
 * command is read once. The position is kept here and handed on through
 * changeLastCommandPosition, which the core stores for NEW_ALL sources when it syncs; a
 * caller-relative source keeps one per configuration it reads, starting from 0. LAST
 * takes the last countLast finished EXECUTE commands and moves nothing. Child sources are read only
 * for MULTIPART and OBJECT_ARRAY, and a source whose configuration or context is gone gives
 * nothing.
 */
public class SourceInputService {

    private final Processor processor;
    /**
     * The last taken command position of NEW and NEW_ALL sources, by source id and the id of the
     * configuration read.
     */
    private final Map<List<Long>, Long> positions = new ConcurrentHashMap<>();

    public SourceInputService(Processor processor) {
        this.processor = processor;
    }

    /**
     * The inputs of the context; caller and callerValues are the calling context and the values
     * it passes, both may be null.
     */
    public List<List<IAction>> getInputs(IExecutionContextBean executionContext, IExecutionContextBean caller, List<Object> callerValues) {
        List<List<IAction>> inputs = new ArrayList<>();
        // The order of the list is the order that find returns the top-level sources in.
        for (IContextSourceBean source : processor.getContextSourceService().find(executionContext)) {
            // Each list is copied so the caller gets a list of IAction it may change.
            inputs.add(new ArrayList<>(read(source, caller, callerValues)));
        }
        return inputs;
    }

    private List<SourceAction> read(IContextSourceBean source, IExecutionContextBean caller, List<Object> callerValues) {
        List<SourceAction> actions = readUnfiltered(source, caller, callerValues);
        for (ISourceFilterBean filter : processor.getSourceFilterService().find(source)) {
            actions = SourceFilters.apply(filter, actions);
        }
        return actions;
    }

    private List<SourceAction> readUnfiltered(IContextSourceBean source, IExecutionContextBean caller, List<Object> callerValues) {
        switch (source.getSourceType()) {
            case MODULE_CONFIGURATION: {
                // The caller is passed along, so the context source service can resolve the source
                // with respect to the calling context.
                Object configuration = processor.getContextSourceService().getSource(source, caller);
                return configuration != null ? commands(source, (IModuleConfigurationBean) configuration, null) : List.of();
            }
            case EXECUTION_CONTEXT: {
                Object executionContext = processor.getContextSourceService().getSource(source, caller);
                return executionContext != null ? commands(source, (IExecutionContextBean) executionContext) : List.of();
            }
            case CALLER_RELATIVE_NAME:
                if (caller == null) {
                    return List.of();
                }
                // The name is looked up only within the caller's own configuration. The position
                // key then uses that configuration's id, so each caller's configuration has its
                // own position.
                return processor.getModuleConfigurationService().findOne(caller.getConfigurationId())
                        .flatMap(cfg -> processor.getExecutionContextService().findOne(cfg, String.valueOf(source.getValue())))
                        .map(ec -> commands(source, ec))
                        .orElse(List.of());
            case STATIC_VALUE:
                // The message uses the value type stored on the source, not one worked out from
                // the value.
                return List.of(single(SourceAction.message(source.getType(), source.getValue(), MessageType.DATA)));
            case CALLER:
                if (callerValues == null) {
                    return List.of();
                }
                return List.of(valuesAction(callerValues));
            case MULTIPART: {
                List<SourceAction> actions = new ArrayList<>();
                // The children are read through read, so each child's filters run before its
                // actions are appended.
                processor.getContextSourceService().find(source).forEach(child -> actions.addAll(read(child, caller, callerValues)));
                return actions;
            }
            case OBJECT_ARRAY:
                // The array is always one message, even when it holds no elements.
                return List.of(single(SourceAction.message(ValueType.OBJECT_ARRAY, objectArray(source, caller, callerValues), MessageType.DATA)));
            default:
                throw new IllegalArgumentException("unknown source type " + source.getSourceType());
        }
    }

    private List<SourceAction> commands(IContextSourceBean source, IExecutionContextBean executionContext) {
        // A context whose configuration is gone gives no actions.
        return processor.getModuleConfigurationService().findOne(executionContext.getConfigurationId())
                .map(cfg -> commands(source, cfg, executionContext))
                .orElse(List.of());
    }

    /**
     * The actions of the commands of the configuration, or of the context when it is not null.
     */
    private List<SourceAction> commands(IContextSourceBean source, IModuleConfigurationBean configuration, IExecutionContextBean executionContext) {
        CommandService commandService = processor.getCommandService();
        List<ICommandBean> taken = new ArrayList<>();
        if (source.getGetType() == SourceGetType.LAST) {
            taken.addAll(last(source, configuration, executionContext));
        } else {
            // compute runs atomically for this key, so two readers of the same source and
            // configuration never take the same commands. The taken list is filled from inside the
            // update.
            Long read = positions.compute(List.of(source.getId(), configuration.getId()), (key, last) -> {
                // Starts from the later of the kept and the stored position; with 5 kept and 7
                // stored, reading resumes after 7.
                long from = Math.max(last != null ? last : 0L, source.getLastCommandPosition());
                Long to = commandService.getLastCommandPosition(configuration);
                // When there is no command, or nothing new since from, the position stays where it
                // is.
                if (to == null || to <= from) {
                    return from;
                }
                long position = from;
                for (ICommandBean command : executionContext != null ? commandService.find(executionContext, from, to)
                        : commandService.find(configuration, from, to)) {
                    // Stopping at the first unfinished command keeps later finished ones for a
                    // later read, so commands are taken in position order only.
                    if (!isFinished(command)) {
                        break;
                    }
                    // The position moves past STOP commands too, though they give no action below.
                    position = command.getPosition();
                    taken.add(command);
                }
                return position;
            });
            // The core is told of the new position only when some command was taken.
            if (!taken.isEmpty()) {
                processor.getContextSourceService().changeLastCommandPosition(source, read);
            }
        }
        // Only EXECUTE commands become actions; others only move the position.
        return taken.stream()
                .filter(c -> c.getType() == CommandType.EXECUTE)
                .map(SourceInputService::action)
                .collect(Collectors.toList());
    }

    /**
     * The last countLast finished EXECUTE commands, oldest first. Unfinished and STOP commands
     * among the last ones are passed over by asking for as many more.
     */
    private List<ICommandBean> last(IContextSourceBean source, IModuleConfigurationBean configuration, IExecutionContextBean executionContext) {
        // A zero or negative countLast gives no commands.
        int count = source.getCountLast();
        if (count <= 0) {
            return List.of();
        }
        CommandService commandService = processor.getCommandService();
        int asked = count;
        while (true) {
            List<ICommandBean> commands = executionContext != null ? commandService.findLast(executionContext, asked)
                    : commandService.findLast(configuration, asked);
            List<ICommandBean> values = commands.stream()
                    .filter(c -> isFinished(c) && c.getType() == CommandType.EXECUTE)
                    .collect(Collectors.toList());
            // Worked example with count 3: asking for 3 and getting 3 commands, one of them
            // unfinished, gives 2 values, so the next pass asks for 4. The loop also ends when
            // fewer commands come back than were asked, because the history holds no more.
            if (values.size() >= count || commands.size() < asked) {
                // Keeps the newest count values, the tail of the list.
                return values.subList(Math.max(0, values.size() - count), values.size());
            }
            asked += count - values.size();
        }
    }

    private static boolean isFinished(ICommandBean command) {
        // A command counts as finished once it is stored, even if it has neither a stop nor a
        // reject date.
        return command.getStop() != null || command.getReject() != null
                || (command instanceof CommandBean && ((CommandBean) command).isSaved());
    }

    /**
     * One action holding the values as DATA messages typed by their class: the input of a CALLER
     * source, and of a command run with caller values of its own.
     */
    public static SourceAction valuesAction(List<Object> values) {
        return new SourceAction(ActionType.EXECUTE, values.stream()
                .map(v -> SourceAction.message(v, MessageType.DATA))
                .collect(Collectors.toList()));
    }

    private static SourceAction action(ICommandBean command) {
        List<IMessage> messages = new ArrayList<>();
        // Messages are collected across all of the command's process actions in their order,
        // keeping DATA and dropping INFO.
        command.getProcessActions().forEach(a -> a.getDataList().stream()
                .filter(m -> m.getMessageType() == MessageType.DATA)
                .forEach(messages::add));
        return new SourceAction(ActionType.EXECUTE, messages);
    }

    private static SourceAction single(IMessage message) {
        return new SourceAction(ActionType.EXECUTE, List.of(message));
    }

    private ObjectArray objectArray(IContextSourceBean source, IExecutionContextBean caller, List<Object> callerValues) {
        List<List<Object>> columns = new ArrayList<>();
        for (IContextSourceBean child : processor.getContextSourceService().find(source)) {
            List<Object> column = new ArrayList<>();
            // Each message value of a child becomes one entry of its column, whichever action it
            // came from.
            read(child, caller, callerValues).forEach(a -> a.getMessages().forEach(m -> column.add(m.getValue())));
            columns.add(column);
        }
        List<Object> items = new ArrayList<>();
        ObjectType type = ObjectType.OBJECT_ELEMENT;
        // The source's own elements come first, and its array type is kept when no rows are added.
        if (source.getValue() instanceof ObjectArray) {
            ObjectArray own = (ObjectArray) source.getValue();
            for (int i = 0; i < own.size(); i++) {
                items.add(own.get(i));
            }
            type = own.getType();
        }
        Object param = source.getAdditionalParam();
        // A non-list additionalParam gives no names, so fields are named by child index: "0", "1"
        // and so on.
        List<?> names = param instanceof List ? (List<?>) param : List.of();
        // The longest column sets the row count. With columns of 3 and 1 values there are 3 rows,
        // and rows 1 and 2 hold only the first child's field.
        int rows = columns.stream().mapToInt(List::size).max().orElse(0);
        for (int row = 0; row < rows; row++) {
            ObjectElement element = new ObjectElement();
            for (int i = 0; i < columns.size(); i++) {
                if (row < columns.get(i).size()) {
                    String name = i < names.size() ? String.valueOf(names.get(i)) : String.valueOf(i);
                    element.getFields().add(new ObjectField(name, columns.get(i).get(row)));
                }
            }
            items.add(element);
            // Once any row is added, the array type becomes OBJECT_ELEMENT, whatever the type of
            // the source's own array was.
            type = ObjectType.OBJECT_ELEMENT;
        }
        return new ObjectArray(items, type);
    }
}
