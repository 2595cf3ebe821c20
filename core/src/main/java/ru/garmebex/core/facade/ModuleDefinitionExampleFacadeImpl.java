/*
 * Lists the usage examples of an installed module definition for remote callers. The definition
 * DTO is validated and matched to a bean by name through moduleDefinitionService. Its examples are
 * then read through moduleDefinitionExampleService, and each one is converted by converterFacade.
 */
package ru.garmebex.core.facade;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.module.ModuleDefinitionExampleService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;

/**
 * Examples of a module definition, which is looked up by name; an unknown name throws
 * NotFindException.
 */
public class ModuleDefinitionExampleFacadeImpl implements ModuleDefinitionExampleFacade {
    private final Logger logger = LogManager.getLogger(this.getClass());

    private final ConverterFacade converterFacade;
    private final ModuleDefinitionService moduleDefinitionService;
    /**
     * Given the definition bean found by name, supplies that definition's examples.
     */
    private final ModuleDefinitionExampleService moduleDefinitionExampleService;

    public ModuleDefinitionExampleFacadeImpl(ConverterFacade converterFacade, ModuleDefinitionService moduleDefinitionService,
                                             ModuleDefinitionExampleService moduleDefinitionExampleService) {
        this.converterFacade = converterFacade;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionExampleService = moduleDefinitionExampleService;
    }

    @Override
    public List<ModuleDefinitionExampleDTO> find(ModuleDefinitionDTO moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");
        // Only getName() is read from the DTO. The result keeps the order the example service
        // returns, and a definition with no examples gives an empty list.
        return moduleDefinitionExampleService.find(moduleDefinitionService.findOne(moduleDefinition.getName())
                        .orElseThrow(() -> new NotFindException("ModuleDefinition"))).stream()
                .map(converterFacade::convert).collect(Collectors.toList());
    }
}
