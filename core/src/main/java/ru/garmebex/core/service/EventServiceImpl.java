/*
 * Routes published event objects to the services that react to them. The four services it needs
 * are given to the constructor, and publishEvent picks the handlers by the runtime type of the
 * event. A container removal is the only event sent to more than one service. Events of any other
 * type, and null, are ignored without an error.
 */
package ru.garmebex.core.service;

import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.graphics.ShapeService;
import ru.garmebex.core.service.language.LanguageService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.processor.other.events.ApplicationRemoveEvent;
import ru.garmebex.processor.other.events.ContainerCopyEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ExecutionContextRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;

public class EventServiceImpl implements EventService {

    private final ModuleDefinitionService moduleDefinitionService;
    private final ShapeService shapeService;
    private final ApplicationService applicationService;
    private final LanguageService languageService;

    public EventServiceImpl(
            ModuleDefinitionService moduleDefinitionService,
            ShapeService shapeService,
            ApplicationService applicationService,
            LanguageService languageService
    ){
        this.moduleDefinitionService = moduleDefinitionService;
        this.shapeService = shapeService;
        this.applicationService = applicationService;
        this.languageService = languageService;
    }

    /**
     * The instanceof branches are checked in order and only the first match runs. Each event type
     * listed is handled by its own branch, so the order matters only for a class that would match
     * more than one type.
     */
    public void publishEvent(Object event){
        if(event instanceof ModuleDefinitionChangeStartEvent)
            moduleDefinitionService.handleModuleDefinitionChangeStart((ModuleDefinitionChangeStartEvent) event);
        else if(event instanceof ModuleConfigurationRemoveEvent)
            shapeService.handleModuleConfigurationRemove((ModuleConfigurationRemoveEvent) event);
        else if(event instanceof ApplicationRemoveEvent)
            shapeService.handleApplicationRemoveEvent((ApplicationRemoveEvent) event);
        else if(event instanceof ContainerRemoveEvent){
            // A container removal reaches three services in a fixed order: shapes first, then
            // applications, then languages. An exception in one handler stops the later ones from
            // running.
            shapeService.handleContainerRemoveEvent((ContainerRemoveEvent) event);
            applicationService.handleContainerRemove((ContainerRemoveEvent) event);
            languageService.handleContainerRemove((ContainerRemoveEvent) event);
        }else if(event instanceof ContainerCopyEvent)
            shapeService.handleContainerCopy((ContainerCopyEvent) event);
        else if(event instanceof ExecutionContextRemoveEvent)
            applicationService.handleExecutionContextRemove((ExecutionContextRemoveEvent) event);
    }
}
