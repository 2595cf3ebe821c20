/*
 * Stand-in replacing the outside library ru.seits.utils.fsm, which no registry serves. Written from
 * the core's calls only.
 */
package ru.seits.utils.fsm;

/**
 * A finite-state machine driven by events. Firing never throws: a failure is kept as the last
 * exception and moves the machine to the error state of the transition that failed.
 */
public interface FiniteStateMachine {

    /**
     * Makes at most one step for the event. In a final state nothing happens.
     */
    void fire(Object event);

    boolean isInFinaleState();

    /**
     * True when the current state is neither the initial state nor a final one.
     */
    boolean isInWorkState();

    /**
     * Forces the current state, for example to restart the machine.
     */
    void setCurrentState(Object state);

    Throwable getLastException();

    void setLastException(Throwable lastException);
}
