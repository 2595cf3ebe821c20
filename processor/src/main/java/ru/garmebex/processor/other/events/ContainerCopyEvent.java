/*
 * Immutable pair linking a container copy to the container it was copied from, both fixed at
 * construction. One event comes per container of a copied subtree, so a handler receives every
 * original-and-copy pair separately.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.IContainerBean;

/**
 * A container was copied; published for the copied container and for every container of its
 * subtree, after the copy.
 */
public class ContainerCopyEvent {
    private final IContainerBean containerBean;
    private final IContainerBean containerSourceBean;

    /**
     * @param containerBean       the new copy
     * @param containerSourceBean the original
     */
    public ContainerCopyEvent(IContainerBean containerBean, IContainerBean containerSourceBean) {
        this.containerBean = containerBean;
        this.containerSourceBean = containerSourceBean;
    }

    public IContainerBean getContainerBean() {
        return containerBean;
    }

    public IContainerBean getContainerSourceBean() {
        return containerSourceBean;
    }
}
