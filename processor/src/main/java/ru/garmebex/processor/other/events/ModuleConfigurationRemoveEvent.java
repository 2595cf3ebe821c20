/*
 * Immutable holder of the removed module configuration; it is published after the configuration's
 * contexts, the sources reading it and its stored commands are gone.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

/**
 * A module configuration was removed; published after the removal.
 */
public class ModuleConfigurationRemoveEvent {
    private final IModuleConfigurationBean moduleConfigurationBean;

    public ModuleConfigurationRemoveEvent(IModuleConfigurationBean moduleConfigurationBean) {
        this.moduleConfigurationBean = moduleConfigurationBean;
    }

    public IModuleConfigurationBean getModuleConfigurationBean() {
        return moduleConfigurationBean;
    }
}
