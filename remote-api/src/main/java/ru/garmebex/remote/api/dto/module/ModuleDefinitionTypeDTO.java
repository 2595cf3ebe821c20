/*
 * Describes one type a module definition offers, as a bean sent over the remote interface. It
 * holds six boxed bounds in min/max pairs and three lists of ModuleDefinitionTypeElementDTO trees.
 * The constructor keeps every argument as given, so bounds may be null and the lists and dates
 * stay shared with whoever built the object.
 */
package ru.garmebex.remote.api.dto.module;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A type of execution context a module offers: the bounds on its sources, managed execution
 * contexts and managed configurations, and the elements its sources, output and managed contexts
 * (ecs) consist of.
 */
@Getter
@Setter
public class ModuleDefinitionTypeDTO implements Serializable {
    /**
     * The UID is fixed, so serialized forms from other builds still deserialize; a field missing
     * from the stream reads as null.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String moduleDefinitionName;
    private String type;
    /**
     * Each bound is boxed and stored without a check, so readers must allow for null and for
     * either order within a pair, e.g. a min of 3 stored with a max of 1.
     */
    private Integer minCountSources;
    private Integer maxCountSources;
    private Integer minCountManagedExecutionContexts;
    private Integer maxCountManagedExecutionContexts;
    private Integer minCountManagedConfigurations;
    private Integer maxCountManagedConfigurations;
    private List<ModuleDefinitionTypeElementDTO> sources;
    private List<ModuleDefinitionTypeElementDTO> output;
    private List<ModuleDefinitionTypeElementDTO> ecs;
    /**
     * Date is mutable and only the reference is kept, so changing a passed Date afterwards changes
     * this DTO too.
     */
    private Date version;
    private Date created;

    public ModuleDefinitionTypeDTO(Long id, String moduleDefinitionName, String type, Integer minCountSources,
                                   Integer maxCountSources, Integer minCountManagedExecutionContexts,
                                   Integer maxCountManagedExecutionContexts, Integer minCountManagedConfigurations,
                                   Integer maxCountManagedConfigurations, List<ModuleDefinitionTypeElementDTO> sources,
                                   List<ModuleDefinitionTypeElementDTO> output,
                                   List<ModuleDefinitionTypeElementDTO> ecs,
                                   Date version, Date created) {
        this.id = id;
        this.moduleDefinitionName = moduleDefinitionName;
        this.type = type;
        this.minCountSources = minCountSources;
        this.maxCountSources = maxCountSources;
        this.minCountManagedExecutionContexts = minCountManagedExecutionContexts;
        this.maxCountManagedExecutionContexts = maxCountManagedExecutionContexts;
        this.minCountManagedConfigurations = minCountManagedConfigurations;
        this.maxCountManagedConfigurations = maxCountManagedConfigurations;
        this.sources = sources;
        this.output = output;
        this.ecs = ecs;
        this.version = version;
        this.created = created;
    }
}
