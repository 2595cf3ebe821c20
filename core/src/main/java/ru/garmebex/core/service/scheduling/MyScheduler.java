/*
 * Lifecycle contract for startup plus periodic clean, sync and memory-check tasks.
 */
package ru.garmebex.core.service.scheduling;

public interface MyScheduler {
    void onInit();

    void clean();

    void sync();

    void checkMem();
}
