/*
 * Carries one module example across the remote interface as a mutable bean. Lombok generates a
 * getter and a setter for each field, and the constructor only stores its arguments. Any list or
 * count may therefore be null, and each list is the caller's own object, not a copy.
 */
package ru.garmebex.remote.api.dto.module;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.dto.execution.ProcessActionDTO;
import ru.garmebex.remote.api.dto.execution.ProcessActionMessageDTO;

/**
 * A usage example a module ships: the settings and variables of a configuration, the actions of
 * each source (one list per source), the output expected, and how many execution contexts and
 * configurations it manages.
 */
@Getter
@Setter
public class ModuleDefinitionExampleDTO implements Serializable {
    /**
     * The UID is fixed, so Java serialization accepts streams written by other builds of this
     * class: an added field reads as null and a removed one is dropped.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String type;
    private List<ModuleConfigurationSettingDTO> settings;
    private List<ModuleConfigurationVariableDTO> variables;
    private List<List<ProcessActionDTO>> sources;
    private List<ProcessActionMessageDTO> output;
    private Integer countManagedExecutionContexts;
    private Integer countManagedConfigurations;

    /**
     * Java serialization needs no no-arg constructor here because the superclass is Object, so
     * this all-fields constructor is the only one.
     */
    public ModuleDefinitionExampleDTO(Long id, String type, List<ModuleConfigurationSettingDTO> settings,
                                      List<ModuleConfigurationVariableDTO> variables,
                                      List<List<ProcessActionDTO>> sources, List<ProcessActionMessageDTO> output,
                                      Integer countManagedExecutionContexts, Integer countManagedConfigurations) {
        this.id = id;
        this.type = type;
        this.settings = settings;
        this.variables = variables;
        this.sources = sources;
        this.output = output;
        this.countManagedExecutionContexts = countManagedExecutionContexts;
        this.countManagedConfigurations = countManagedConfigurations;
    }
}
