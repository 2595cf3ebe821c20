/*
 * Holds one input action as a fixed type and message list, and builds the messages that input
 * actions carry. The typed message factory leaves the remaining message fields null. The untyped
 * one works out the value type from the value, wrapping a bare object element in a one-element
 * array first.
 */
package ru.garmebex.processor.service.input;

import java.util.List;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.Value;
import ru.garmebex.processor.dto.command.ProcessActionMessageBean;

/**
 * One action of a context source input, as a module reads it: the messages of one source command,
 * or the single delivery of a static, caller or object array source.
 */
public final class SourceAction implements IAction {
    private static final long serialVersionUID = 1L;

    private final ActionType type;
    private final List<IMessage> messages;

    SourceAction(ActionType type, List<IMessage> messages) {
        this.type = type;
        // The list is stored as given, and the filters build new actions rather than changing this
        // one.
        this.messages = messages;
    }

    /**
     * A message of the given type.
     */
    static IMessage message(ValueType type, Object value, MessageType messageType) {
        // The constructor arguments left null hold data this input message does not carry.
        return new ProcessActionMessageBean(type, value, null, messageType, null, null);
    }

    /**
     * A message whose type follows the value's class (STRING for null). An object element, which
     * has no value type of its own, becomes an object array holding it.
     */
    static IMessage message(Object value, MessageType messageType) {
        // For example, an ObjectElement e becomes ObjectArray([e], OBJECT_ELEMENT) with type
        // OBJECT_ARRAY, and a String stays as it is.
        Object typed = value instanceof ObjectElement ? new ObjectArray(List.of(value), ObjectType.OBJECT_ELEMENT) : value;
        return message(typed != null ? Value.typeOf(typed) : ValueType.STRING, typed, messageType);
    }

    @Override
    public ActionType getType() {
        return type;
    }

    @Override
    public List<IMessage> getMessages() {
        return messages;
    }
}
