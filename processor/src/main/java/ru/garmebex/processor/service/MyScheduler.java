package ru.garmebex.processor.service;

/**
 * The engine's scheduler, which ticks every thread period.
 */
public interface MyScheduler {
    /**
     * Runs the queued commands now instead of at the next tick.
     */
    void executeNewCommands();
}
