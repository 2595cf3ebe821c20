/*
 * Immutable holder of the removed execution context, set once in the constructor; handlers receive
 * it after the context's sources are already removed.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;

/**
 * An execution context was removed; published after the removal.
 */
public class ExecutionContextRemoveEvent {
    private final IExecutionContextBean executionContextBean;

    public ExecutionContextRemoveEvent(IExecutionContextBean executionContextBean) {
        this.executionContextBean = executionContextBean;
    }

    public IExecutionContextBean getExecutionContextBean() {
        return executionContextBean;
    }
}
