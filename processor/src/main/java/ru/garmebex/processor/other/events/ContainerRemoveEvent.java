/*
 * Immutable holder of one removed container; for a removed subtree, handlers get one such event
 * per container, not one for the subtree root.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.IContainerBean;

/**
 * A container was removed; published for every container of a removed subtree, after the removal.
 */
public class ContainerRemoveEvent {
    private final IContainerBean containerBean;

    public ContainerRemoveEvent(IContainerBean containerBean) {
        this.containerBean = containerBean;
    }

    public IContainerBean getContainerBean() {
        return containerBean;
    }
}
