/*
 * Declares the remote-facing operations on module configuration variables: create, change and
 * remove, plus lookups by id, by name and by path.
 */
package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;

/**
 * Facade over the variables of module configurations. A variable is identified by its
 * configuration and name; findByPath takes the path first and the root container second.
 */
public interface ModuleConfigurationVariableFacade {

    /**
     * Sets the variable's value, creating the variable when its configuration has none of that
     * name.
     */
    ModuleConfigurationVariableDTO createOrChange(ModuleConfigurationVariableDTO moduleConfigurationVariable);

    /**
     * Deletes the variable and returns it as it was.
     */
    ModuleConfigurationVariableDTO remove(ModuleConfigurationVariableDTO moduleConfigurationVariable);

    /**
     * Throws NotFindException when no variable has this id.
     */
    ModuleConfigurationVariableDTO findOne(Long id);

    /**
     * Every variable of the configuration with the DTO's id; an unknown configuration throws
     * rather than giving an empty list.
     */
    List<ModuleConfigurationVariableDTO> find(ModuleConfigurationDTO moduleConfiguration);

    ModuleConfigurationVariableDTO find(ModuleConfigurationDTO moduleConfiguration, String varName);

    /**
     * Path of the variable, relative to rootContainer when one is given; an unknown variable gives
     * an empty string.
     */
    String getPathName(ModuleConfigurationVariableDTO moduleConfigurationVariable, ContainerDTO rootContainer);

    ModuleConfigurationVariableDTO findByPath(String fullPath, ContainerDTO rootContainer);
}
