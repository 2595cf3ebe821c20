/*
 * Declares the lookup of the examples that belong to one module definition.
 */
package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;

/**
 * Facade over the usage examples a module package ships.
 */
public interface ModuleDefinitionExampleFacade {

    /**
     * The definition is matched by name; an unknown one throws.
     */
    List<ModuleDefinitionExampleDTO> find(ModuleDefinitionDTO moduleDefinition);
}
