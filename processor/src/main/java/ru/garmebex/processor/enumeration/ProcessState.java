/*
 * Three stages in order: START, WORK, STOP. ProcessBean begins in START.
 */
package ru.garmebex.processor.enumeration;

/**
 * State of a process (a running module instance of a configuration): starting, working, stopping.
 * The names equal those of the remote ProcessState.
 */
public enum ProcessState {
    START, WORK, STOP
}
