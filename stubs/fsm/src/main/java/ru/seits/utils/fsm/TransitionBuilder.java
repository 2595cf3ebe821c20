/*
 * Stand-in replacing the outside library ru.seits.utils.fsm, which no registry serves. Written from
 * the core's calls only.
 */
package ru.seits.utils.fsm;

import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * Deliberately not generic: a raw generic builder would erase the handler types, and method
 * references such as {@code this::handle} taking {@code (Object, Transition)} would no longer fit.
 * When both handlers are set, the direct one is used.
 */
public class TransitionBuilder {

    private String name;
    private Object sourceState;
    private Object targetState;
    private Object errorState;
    private Predicate<Object> eventChecker;
    private Predicate<Object> eventHandler;
    private BiFunction<Object, Transition, TransitionResult> eventHandlerDirect;

    public TransitionBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TransitionBuilder setSourceState(Object sourceState) {
        this.sourceState = sourceState;
        return this;
    }

    public TransitionBuilder setTargetState(Object targetState) {
        this.targetState = targetState;
        return this;
    }

    public TransitionBuilder setErrorState(Object errorState) {
        this.errorState = errorState;
        return this;
    }

    public TransitionBuilder setEventChecker(Predicate<Object> eventChecker) {
        this.eventChecker = eventChecker;
        return this;
    }

    public TransitionBuilder setEventHandler(Predicate<Object> eventHandler) {
        this.eventHandler = eventHandler;
        return this;
    }

    public TransitionBuilder setEventHandlerDirect(BiFunction<Object, Transition, TransitionResult> eventHandlerDirect) {
        this.eventHandlerDirect = eventHandlerDirect;
        return this;
    }

    public TransitionImpl build() {
        return new TransitionImpl(name, sourceState, targetState, errorState, eventChecker, eventHandler, eventHandlerDirect);
    }
}
