/*
 * Immutable holder of the removed application bean, fixed at construction, for handlers that react
 * once the application is gone.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.IApplicationBean;

/**
 * An application was removed; published by the core after the removal.
 */
public class ApplicationRemoveEvent {
    private final IApplicationBean applicationBean;

    public ApplicationRemoveEvent(IApplicationBean applicationBean) {
        this.applicationBean = applicationBean;
    }

    public IApplicationBean getApplicationBean() {
        return applicationBean;
    }
}
