/*
 * Immutable holder of the module definition about to change; it opens a change that
 * ModuleDefinitionChangedEvent closes for the same module after the new version loads.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

/**
 * A module is about to be replaced by a new version; its executions should wait until the change ends.
 */
public class ModuleDefinitionChangeStartEvent {
    private final IModuleDefinitionBean moduleDefinition;

    public ModuleDefinitionChangeStartEvent(IModuleDefinitionBean moduleDefinition) {
        this.moduleDefinition = moduleDefinition;
    }

    public IModuleDefinitionBean getModuleDefinition() {
        return moduleDefinition;
    }
}
