/*
 * Immutable holder of the module definition being removed; unlike the other remove events, it
 * comes before the removal, while the definition still exists.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

/**
 * A module is about to be removed; its processes must stop.
 */
public class ModuleDefinitionRemoveEvent {
    private final IModuleDefinitionBean moduleDefinition;

    public ModuleDefinitionRemoveEvent(IModuleDefinitionBean moduleDefinition) {
        this.moduleDefinition = moduleDefinition;
    }

    public IModuleDefinitionBean getModuleDefinition() {
        return moduleDefinition;
    }
}
