/*
 * Lists the execution context types of installed module definitions for remote callers. Both
 * public methods resolve definition beans through moduleDefinitionService. They share convert,
 * which reads the types through moduleDefinitionTypeService and maps them with converterFacade.
 */
package ru.garmebex.core.facade;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionTypeService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;

/**
 * Execution context types of module definitions, which are looked up by name; an unknown name
 * throws NotFindException.
 */
public class ModuleDefinitionTypeFacadeImpl implements ModuleDefinitionTypeFacade {
    private final Logger logger = LogManager.getLogger(this.getClass());

    private final ConverterFacade converterFacade;
    private final ModuleDefinitionService moduleDefinitionService;
    private final ModuleDefinitionTypeService moduleDefinitionTypeService;

    public ModuleDefinitionTypeFacadeImpl(ConverterFacade converterFacade, ModuleDefinitionService moduleDefinitionService,
                                          ModuleDefinitionTypeService moduleDefinitionTypeService) {
        this.converterFacade = converterFacade;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
    }

    @Override
    public List<ModuleDefinitionTypeDTO> find(ModuleDefinitionDTO moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");
        // Only the DTO's name is used; an unknown name throws before any type is read.
        return convert(moduleDefinitionService.findOne(moduleDefinition.getName())
                .orElseThrow(() -> new NotFindException("ModuleDefinition")));
    }

    /**
     * Keys follow the order of findAll(); a module without types maps to an empty list.
     */
    @Override
    public Map<String, List<ModuleDefinitionTypeDTO>> findAll() {
        // LinkedHashMap keeps insertion order. A repeated name would keep its first position but
        // hold the later definition's types.
        Map<String, List<ModuleDefinitionTypeDTO>> result = new LinkedHashMap<>();
        moduleDefinitionService.findAll().forEach(md -> result.put(md.getName(), convert(md)));
        return result;
    }

    /**
     * Shared by find and findAll, so both give the same list for a module, in the order
     * moduleDefinitionTypeService returns.
     */
    private List<ModuleDefinitionTypeDTO> convert(IModuleDefinitionBean moduleDefinition) {
        return moduleDefinitionTypeService.find(moduleDefinition).stream()
                .map(converterFacade::convert).collect(Collectors.toList());
    }
}
