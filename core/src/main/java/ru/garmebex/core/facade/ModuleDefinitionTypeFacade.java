/*
 * Declares the lookup of execution context types, for one module or for all of them.
 */
package ru.garmebex.core.facade;

import java.util.List;
import java.util.Map;

import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;

/**
 * Facade over the execution context types a module declares.
 */
public interface ModuleDefinitionTypeFacade {

    /**
     * Types of the module matched by name; an unknown name throws.
     */
    List<ModuleDefinitionTypeDTO> find(ModuleDefinitionDTO moduleDefinition);

    /**
     * The types of every installed module, keyed by module name.
     */
    Map<String, List<ModuleDefinitionTypeDTO>> findAll();
}
