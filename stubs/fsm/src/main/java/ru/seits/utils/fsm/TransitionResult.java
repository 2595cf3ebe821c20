/*
 * Stand-in replacing the outside library ru.seits.utils.fsm, which no registry serves. Written from
 * the core's calls only.
 */
package ru.seits.utils.fsm;

/**
 * The outcome of a taken transition: the state to go to, the event that caused it and an optional
 * message. A null target state keeps the current state.
 */
public record TransitionResult(Object targetState, Object event, String message) {
}
