package ru.garmebex.processor.service.impl;

import ru.garmebex.processor.ext.EventExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;
import ru.garmebex.processor.other.events.ModuleDefinitionChangedEvent;
import ru.garmebex.processor.service.EventService;

/**
 * The event bus. The processor's own reactions run first, then the event goes to the core's
 * handlers.
 */
public class EventServiceImpl implements EventService {

    private final EventExtTools eventExtTools;
    private final ModuleConfigurationExtTools moduleConfigurationExtTools;
    private final ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools;

    public EventServiceImpl(EventExtTools eventExtTools, ModuleConfigurationExtTools moduleConfigurationExtTools,
                            ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools) {
        this.eventExtTools = eventExtTools;
        this.moduleConfigurationExtTools = moduleConfigurationExtTools;
        this.moduleConfigurationSettingExtTools = moduleConfigurationSettingExtTools;
    }

    @Override
    public void publishEvent(Object event) {
        if (event instanceof ModuleDefinitionChangedEvent) {
            // A new module version may define other settings; the core does not sync them itself
            // when a module is loaded while the system runs.
            ModuleDefinitionChangedEvent changed = (ModuleDefinitionChangedEvent) event;
            moduleConfigurationExtTools.find(changed.getModuleDefinition()).stream()
                    .filter(cfg -> cfg.getRemove() == null)
                    .forEach(cfg -> moduleConfigurationSettingExtTools.syncSettings(cfg, changed.getModuleDefinition(), null, false));
        }
        eventExtTools.publishEvent(event);
    }
}
