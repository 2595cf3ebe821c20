/*
 * Holds the scheduler tick counter in an AtomicLong, so ticks from any thread are counted without
 * a lock.
 */
package ru.garmebex.processor.service.impl;

import java.util.concurrent.atomic.AtomicLong;

import ru.garmebex.processor.service.StatisticsService;

/**
 * The engine's counters; the scheduler counts its ticks here.
 */
public class StatisticsServiceImpl implements StatisticsService {

    private final AtomicLong triggerSchedulerCounter = new AtomicLong();

    @Override
    public Long getTriggerSchedulerCounter() {
        return triggerSchedulerCounter.get();
    }

    /**
     * Counts a tick and returns the new count.
     */
    long tick() {
        // The increment and the read are one atomic step, so two ticks never return the same
        // number.
        return triggerSchedulerCounter.incrementAndGet();
    }
}
