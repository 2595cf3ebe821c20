/*
 * Stand-in replacing the outside library ru.seits.utils.fsm, which no registry serves. Written from
 * the core's calls only.
 */
package ru.seits.utils.fsm;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Steps are serialised by the monitor, and the state is volatile, so another thread may poll
 * isInFinaleState or isInWorkState while one thread fires.
 */
public class FiniteStateMachineImpl implements FiniteStateMachine {

    private final Object initialState;
    // A copy, because the immutable sets of Set.of throw on contains(null).
    private final Set<Object> finalStates;
    private final List<Transition> transitions;
    private volatile Object currentState;
    private volatile Throwable lastException;

    public FiniteStateMachineImpl(Object initialState, Set<?> finalStates, List<Transition> transitions) {
        this.initialState = initialState;
        this.finalStates = new HashSet<>(finalStates);
        this.transitions = List.copyOf(transitions);
        this.currentState = initialState;
    }

    /**
     * Tries the transitions leaving the current state in list order and takes the first whose
     * checker accepts the event. A null result of the transition keeps the current state. An event
     * that no transition takes is an error like an exception: it goes to the error state of the
     * first transition leaving the current state, or keeps the state if there is none.
     */
    @Override
    public synchronized void fire(Object event) {
        final Object state = currentState;
        if (finalStates.contains(state)) {
            return;
        }
        Transition first = null;
        for (Transition transition : transitions) {
            if (!Objects.equals(transition.getSourceState(), state)) {
                continue;
            }
            if (first == null) {
                first = transition;
            }
            try {
                if (!transition.accepts(event)) {
                    continue;
                }
                final TransitionResult result = transition.perform(event);
                if (result != null && result.targetState() != null) {
                    currentState = result.targetState();
                }
            } catch (Throwable e) {
                fail(transition, e);
            }
            return;
        }
        fail(first, new IllegalStateException(String.format("unexpected event %s in state %s", event, state)));
    }

    private void fail(Transition transition, Throwable e) {
        lastException = e;
        if (transition != null && transition.getErrorState() != null) {
            currentState = transition.getErrorState();
        }
    }

    @Override
    public boolean isInFinaleState() {
        return finalStates.contains(currentState);
    }

    @Override
    public boolean isInWorkState() {
        final Object state = currentState;
        return !finalStates.contains(state) && !Objects.equals(state, initialState);
    }

    @Override
    public synchronized void setCurrentState(Object state) {
        currentState = state;
    }

    @Override
    public Throwable getLastException() {
        return lastException;
    }

    @Override
    public void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }
}
