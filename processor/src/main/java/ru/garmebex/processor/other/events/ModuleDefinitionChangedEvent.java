/*
 * Immutable holder of the module definition now loaded in its new version; it ends the change
 * begun by ModuleDefinitionChangeStartEvent for the same module.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

/**
 * A module was loaded in a new version; configurations using it need their settings synchronised and their processes restarted.
 */
public class ModuleDefinitionChangedEvent {
    private final IModuleDefinitionBean moduleDefinition;

    public ModuleDefinitionChangedEvent(IModuleDefinitionBean moduleDefinition) {
        this.moduleDefinition = moduleDefinition;
    }

    public IModuleDefinitionBean getModuleDefinition() {
        return moduleDefinition;
    }
}
