/*
 * Applies one configured filter to a source's actions and returns new actions, leaving the given
 * ones untouched. Every filter is built on map, which replaces each message by zero or more
 * messages and drops an action once its messages are all gone. The value filters go through keep,
 * which tests a field of each value, or of each array element, and uses elements to rebuild a
 * narrowed array. position and objectPaths handle the other two types, and field resolves dotted
 * paths through nested object elements.
 */
package ru.garmebex.processor.service.input;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterNumberBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterObjectPathsBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterPositionBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;

/**
 * The source filters. A filter works on the values of a source: the messages of its actions,
 * oldest first. An object value is an object array; where a filter tests values, it tests each
 * element of an object array and keeps the array with the elements that pass, dropping the
 * message when none does. A field name or path is a "."-separated chain of field names through
 * nested object elements ("address.city"); a blank one means the value itself. An action whose
 * messages a filter drops entirely is dropped with them.
 */
final class SourceFilters {

    private SourceFilters() {
    }

    /**
     * Called once per filter in turn, so each filter works on what the previous one left.
     */
    static List<SourceAction> apply(ISourceFilterBean filter, List<SourceAction> actions) {
        switch (filter.getType()) {
            case POSITION:
                return position((ISourceFilterPositionBean) filter, actions);
            case NUMBER: {
                // Keeps the numbers from min to max, both included; anything else is not a number.
                ISourceFilterNumberBean number = (ISourceFilterNumberBean) filter;
                // Compares as double, so integer and decimal values share one range check.
                return keep(actions, number.getFieldName(), v -> v instanceof Number
                        && ((Number) v).doubleValue() >= number.getMin() && ((Number) v).doubleValue() <= number.getMax());
            }
            case STRING_EQUAL: {
                // Keeps the texts equal to value (needEquals) or different from it (not
                // needEquals); a value without text passes neither.
                ISourceFilterStringEqualsBean equals = (ISourceFilterStringEqualsBean) filter;
                // A number or boolean is compared by its written form, so 5 equals "5" but not
                // "5.0".
                return keep(actions, equals.getFieldName(), v -> text(v) != null
                        && text(v).equals(equals.getValue()) == equals.getNeedEquals());
            }
            case STRING_CONTAIN: {
                // Keeps the texts containing value (needContain) or not containing it (not
                // needContain); a value without text passes neither.
                ISourceFilterStringContainBean contain = (ISourceFilterStringContainBean) filter;
                return keep(actions, contain.getFieldName(), v -> text(v) != null
                        && text(v).contains(contain.getValue()) == contain.getNeedContain());
            }
            case OBJECT_PATHS:
                return objectPaths((ISourceFilterObjectPathsBean) filter, actions);
            default:
                // Reached only for a filter type that none of the cases above handles.
                throw new IllegalArgumentException("unknown filter type " + filter.getType());
        }
    }

    /**
     * Keeps values by position. Positions count from 0 over all values of the source; with
     * forObject they count over the elements of each object array value instead, and other values
     * pass. The first startOffset positions are dropped and counting restarts after them. With a
     * period above 0 the positions form periods of that length, ranges select positions within
     * each period, and a countPeriods above 0 keeps only that many periods; with period 0 ranges
     * select among all positions. ranges holds pairs "from, to", both included; an unpaired last
     * number selects that one position; a negative number counts from the end (-1 is the last of
     * the period, or of all positions); empty ranges select every position.
     */
    private static List<SourceAction> position(ISourceFilterPositionBean filter, List<SourceAction> actions) {
        // In object mode, positions restart at 0 in each array and size is that array's length.
        if (filter.getForObject()) {
            return map(actions, m -> {
                if (!(m.getValue() instanceof ObjectArray)) {
                    return List.of(m);
                }
                ObjectArray array = (ObjectArray) m.getValue();
                List<Object> kept = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    if (selected(filter, i, array.size())) {
                        kept.add(array.get(i));
                    }
                }
                return elements(m, array, kept);
            });
        }
        // The total is taken over all actions before filtering, so negative ranges count from the
        // end of the whole source.
        int size = actions.stream().mapToInt(a -> a.getMessages().size()).sum();
        // A one-element array lets the lambda advance the position; map visits messages in order,
        // so each message gets the next number.
        int[] position = {0};
        return map(actions, m -> selected(filter, position[0]++, size) ? List.of(m) : List.of());
    }

    /**
     * Worked example with startOffset 1, period 3, countPeriods 2 and ranges [0, -2]. Position 5
     * gives current 4, which is in period 1 (below 2) at offset 1; -2 becomes 1, so the range is 0
     * to 1 and 5 is kept. Position 8 gives current 7, in period 2, and is dropped.
     */
    private static boolean selected(ISourceFilterPositionBean filter, int position, int size) {
        int current = position - filter.getStartOffset();
        if (current < 0) {
            return false;
        }
        // Without a period, the length is what remains after the offset, so -1 means the last
        // position of the source.
        int length = size - filter.getStartOffset();
        if (filter.getPeriod() > 0) {
            if (filter.getCountPeriods() > 0 && current / filter.getPeriod() >= filter.getCountPeriods()) {
                return false;
            }
            current = current % filter.getPeriod();
            length = filter.getPeriod();
        }
        List<Integer> ranges = filter.getRanges();
        if (ranges.isEmpty()) {
            return true;
        }
        for (int i = 0; i < ranges.size(); i += 2) {
            // A negative start becomes length plus the number; with a length of 10, -3 gives 7.
            int from = ranges.get(i) < 0 ? length + ranges.get(i) : ranges.get(i);
            // A missing second number makes the range a single position. A range whose from is
            // above its to selects nothing.
            int to = i + 1 < ranges.size() ? (ranges.get(i + 1) < 0 ? length + ranges.get(i + 1) : ranges.get(i + 1)) : from;
            if (current >= from && current <= to) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the values at the paths out of object values: for each element of an object array,
     * the value at each path, in the order of the paths, becomes a value of its own (an object
     * element as an object array holding it). Elements lacking a path give nothing for it, and
     * values that are not object arrays are dropped.
     */
    private static List<SourceAction> objectPaths(ISourceFilterObjectPathsBean filter, List<SourceAction> actions) {
        // Replaces each object array message by zero or more messages, in element-then-path order.
        // Any other message gives none.
        return map(actions, m -> {
            List<IMessage> found = new ArrayList<>();
            if (m.getValue() instanceof ObjectArray) {
                ObjectArray array = (ObjectArray) m.getValue();
                for (int i = 0; i < array.size(); i++) {
                    for (String path : filter.getPaths()) {
                        Object value = field(array.get(i), path);
                        // A path that is missing and a field holding null both give no message.
                        if (value != null) {
                            // The new message keeps the original's message type, and its value
                            // type follows the found value.
                            found.add(SourceAction.message(value, m.getMessageType()));
                        }
                    }
                }
            }
            return found;
        });
    }

    /**
     * Shared by the number and string filters. fieldName picks the tested value inside each value
     * or element, and a blank name tests the value itself.
     */
    private static List<SourceAction> keep(List<SourceAction> actions, String fieldName, Predicate<Object> test) {
        return map(actions, m -> {
            if (!(m.getValue() instanceof ObjectArray)) {
                // A plain value is passed through field too, so a non-blank field name makes it
                // fail, since only object elements have fields.
                return test.test(field(m.getValue(), fieldName)) ? List.of(m) : List.of();
            }
            ObjectArray array = (ObjectArray) m.getValue();
            List<Object> kept = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                if (test.test(field(array.get(i), fieldName))) {
                    kept.add(array.get(i));
                }
            }
            return elements(m, array, kept);
        });
    }

    /**
     * The message with the kept elements of its array: itself when all are kept, none when none is.
     */
    private static List<IMessage> elements(IMessage message, ObjectArray array, List<Object> kept) {
        if (kept.isEmpty()) {
            return List.of();
        }
        // Keeping the original message when nothing is removed leaves it unchanged, rather than
        // building a copy.
        if (kept.size() == array.size()) {
            return List.of(message);
        }
        // The narrowed array keeps the original array's object type and the message's type.
        return List.of(SourceAction.message(ValueType.OBJECT_ARRAY, new ObjectArray(kept, array.getType()), message.getMessageType()));
    }

    /**
     * Replaces each message by the ones the function gives, in order.
     */
    private static List<SourceAction> map(List<SourceAction> actions, Function<IMessage, List<IMessage>> function) {
        // Actions keep their type and order; only their messages are replaced.
        List<SourceAction> result = new ArrayList<>(actions.size());
        for (SourceAction action : actions) {
            List<IMessage> messages = new ArrayList<>();
            action.getMessages().forEach(m -> messages.addAll(function.apply(m)));
            // An action that had no messages to begin with is kept with its empty list. One
            // emptied by the function is dropped.
            if (!messages.isEmpty() || action.getMessages().isEmpty()) {
                result.add(new SourceAction(action.getType(), messages));
            }
        }
        return result;
    }

    private static Object field(Object value, String path) {
        if (path == null || path.isBlank()) {
            return value;
        }
        Object current = value;
        // A path such as "address.city" is split on literal dots, since split takes a regular
        // expression.
        for (String name : path.split("\\.")) {
            // A missing field or a non-element value partway along the path gives null, so "a.b"
            // on a text value is null.
            if (!(current instanceof ObjectElement)) {
                return null;
            }
            // When an element has two fields of that name, the first one wins.
            current = ((ObjectElement) current).getFields().stream()
                    .filter(f -> name.equals(f.getName()))
                    .findFirst().map(ObjectField::getValue).orElse(null);
        }
        return current;
    }

    /**
     * The text of a value: a text, number or boolean as written; other values have none.
     */
    private static String text(Object value) {
        // A null value has no text, so it fails both string filters whatever needEquals or
        // needContain says.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : null;
    }
}
