/*
 * Stand-in replacing the outside library ru.seits.utils.fsm, which no registry serves. Written from
 * the core's calls only.
 */
package ru.seits.utils.fsm;

/**
 * One transition leaving a source state. Besides buildResult, which direct handlers call, the
 * members are what the machine reads to choose and take a transition.
 */
public interface Transition {

    String getName();

    Object getSourceState();

    /**
     * The state the machine goes to when this transition fails; null keeps the current state.
     */
    Object getErrorState();

    /**
     * True when the transition takes the event: it has no checker, or its checker accepts it.
     */
    boolean accepts(Object event);

    /**
     * Runs the handler and returns where to go; null means staying in the current state. A
     * failure is thrown to the machine.
     */
    TransitionResult perform(Object event);

    TransitionResult buildResult(Object targetState, Object event, String message);
}
