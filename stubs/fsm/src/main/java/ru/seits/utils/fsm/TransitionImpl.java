/*
 * Stand-in replacing the outside library ru.seits.utils.fsm, which no registry serves. Written from
 * the core's calls only.
 */
package ru.seits.utils.fsm;

import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * Built by TransitionBuilder. A direct handler decides the result itself. A boolean handler, or no
 * handler at all, goes to the target state, or stays in the source state when no target is set;
 * a boolean handler returning false is a failure.
 */
public class TransitionImpl implements Transition {

    private final String name;
    private final Object sourceState;
    private final Object targetState;
    private final Object errorState;
    private final Predicate<Object> eventChecker;
    private final Predicate<Object> eventHandler;
    private final BiFunction<Object, Transition, TransitionResult> eventHandlerDirect;

    TransitionImpl(String name, Object sourceState, Object targetState, Object errorState,
                   Predicate<Object> eventChecker, Predicate<Object> eventHandler,
                   BiFunction<Object, Transition, TransitionResult> eventHandlerDirect) {
        this.name = name;
        this.sourceState = sourceState;
        this.targetState = targetState;
        this.errorState = errorState;
        this.eventChecker = eventChecker;
        this.eventHandler = eventHandler;
        this.eventHandlerDirect = eventHandlerDirect;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getSourceState() {
        return sourceState;
    }

    @Override
    public Object getErrorState() {
        return errorState;
    }

    @Override
    public boolean accepts(Object event) {
        return eventChecker == null || eventChecker.test(event);
    }

    @Override
    public TransitionResult perform(Object event) {
        if (eventHandlerDirect != null) {
            return eventHandlerDirect.apply(event, this);
        }
        if (eventHandler != null && !eventHandler.test(event)) {
            throw new IllegalStateException(String.format("transition %s rejected event %s in state %s", name, event, sourceState));
        }
        return buildResult(targetState != null ? targetState : sourceState, event, null);
    }

    @Override
    public TransitionResult buildResult(Object targetState, Object event, String message) {
        return new TransitionResult(targetState, event, message);
    }
}
