package ru.garmebex.processor.service;

/**
 * Counters of the running engine.
 */
public interface StatisticsService {
    /**
     * The number of scheduler ticks since the engine started.
     */
    Long getTriggerSchedulerCounter();
}
