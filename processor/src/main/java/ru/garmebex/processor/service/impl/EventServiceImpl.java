/*
 * Handles each event before the core sees it: removing a configuration stops that configuration's
 * process by id, and each of the three module-definition events stops every process of the module
 * by name. After a completed module change it also re-syncs the settings of each of the module's
 * configurations that has no remove mark. It then forwards the original event, unchanged, to the
 * core's event tools.
 */
package ru.garmebex.processor.service.impl;

import ru.garmebex.processor.ext.EventExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangedEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionRemoveEvent;
import ru.garmebex.processor.service.EventService;

/**
 * The event bus. The processor's own reactions run first, then the event goes to the core's
 * handlers. A removed configuration, and every configuration of a module that is being replaced,
 * has been replaced or is removed, loses its process.
 */
public class EventServiceImpl implements EventService {

    private final EventExtTools eventExtTools;
    private final ModuleConfigurationExtTools moduleConfigurationExtTools;
    private final ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools;
    private final ProcessServiceImpl processService;

    public EventServiceImpl(EventExtTools eventExtTools, ModuleConfigurationExtTools moduleConfigurationExtTools,
                            ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools, ProcessServiceImpl processService) {
        this.eventExtTools = eventExtTools;
        this.moduleConfigurationExtTools = moduleConfigurationExtTools;
        this.moduleConfigurationSettingExtTools = moduleConfigurationSettingExtTools;
        this.processService = processService;
    }

    @Override
    public void publishEvent(Object event) {
        if (event instanceof ModuleConfigurationRemoveEvent) {
            // The stop comes before forwarding, so the core's handlers get the event only after
            // processService.stop has returned.
            processService.stop(((ModuleConfigurationRemoveEvent) event).getModuleConfigurationBean().getId());
        } else if (event instanceof ModuleDefinitionChangeStartEvent) {
            processService.stopModule(((ModuleDefinitionChangeStartEvent) event).getModuleDefinition().getName());
        } else if (event instanceof ModuleDefinitionRemoveEvent) {
            processService.stopModule(((ModuleDefinitionRemoveEvent) event).getModuleDefinition().getName());
        } else if (event instanceof ModuleDefinitionChangedEvent) {
            processService.stopModule(((ModuleDefinitionChangedEvent) event).getModuleDefinition().getName());
        }
        // A separate if rather than part of the chain above, so a changed event both stops the
        // module and re-syncs its configurations.
        if (event instanceof ModuleDefinitionChangedEvent) {
            // A new module version may define other settings; the core does not sync them itself
            // when a module is loaded while the system runs.
            ModuleDefinitionChangedEvent changed = (ModuleDefinitionChangedEvent) event;
            // Configurations whose remove mark is set are skipped, and each remaining one is
            // synced against the changed definition.
            moduleConfigurationExtTools.find(changed.getModuleDefinition()).stream()
                    .filter(cfg -> cfg.getRemove() == null)
                    .forEach(cfg -> moduleConfigurationSettingExtTools.syncSettings(cfg, changed.getModuleDefinition(), null, false));
        }
        // Every event reaches the core's handlers unless a stop or sync above throws; in that case
        // they never see it.
        eventExtTools.publishEvent(event);
    }
}
