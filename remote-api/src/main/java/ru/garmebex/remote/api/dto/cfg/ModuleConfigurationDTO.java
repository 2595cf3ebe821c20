/*
 * Serializable carrier of a module configuration in three shapes: a full record, a reference by id
 * and name, or a reference by id only. The two reference constructors leave every other field
 * null, including the Boolean flags. Readers of a reference must therefore handle null for enable,
 * logErrors and the rest.
 */
package ru.garmebex.remote.api.dto.cfg;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.enumeration.LoggerType;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;

/**
 * A module configuration: one configured use of a plug-in module (its definition) in a container,
 * optionally owned by an application.
 */
@Getter
@Setter
public class ModuleConfigurationDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private ContainerDTO container;
    private ApplicationDTO application;
    private ModuleDefinitionDTO moduleDefinition;
    private String name;
    private String description;
    private Long dataSavePeriod;
    private Long bufferSize;
    private Long threadBufferSize;
    private Boolean generateSystemData;
    private LoggerType loggerType;
    private Boolean logErrors;
    private Boolean enable;
    private Date version;
    private Date created;
    private Date remove;

    /**
     * The parameters end with version, created, remove, which reverses ApplicationDTO's
     * created-then-version order. All three are Date, so swapped arguments still compile.
     */
    public ModuleConfigurationDTO(Long id, ContainerDTO container, ApplicationDTO application,
                                  ModuleDefinitionDTO moduleDefinition, String name, String description,
                                  Long dataSavePeriod, Long bufferSize, Long threadBufferSize,
                                  Boolean generateSystemData, LoggerType loggerType, Boolean logErrors, Boolean enable,
                                  Date version, Date created, Date remove) {
        this.id = id;
        this.container = container;
        this.application = application;
        this.moduleDefinition = moduleDefinition;
        this.name = name;
        this.description = description;
        this.dataSavePeriod = dataSavePeriod;
        this.bufferSize = bufferSize;
        this.threadBufferSize = threadBufferSize;
        this.generateSystemData = generateSystemData;
        this.loggerType = loggerType;
        this.logErrors = logErrors;
        this.enable = enable;
        this.version = version;
        this.created = created;
        this.remove = remove;
    }

    /**
     * A reference to a configuration by id and name.
     */
    public ModuleConfigurationDTO(Long id, String name) {
        // Everything but id and name stays null, so getEnable() or getContainer() on such a
        // reference returns null.
        this.id = id;
        this.name = name;
    }

    /**
     * A reference to a configuration by id alone.
     */
    public ModuleConfigurationDTO(Long id) {
        // Leaves name null as well, so anything that displays this configuration shows no name.
        this.id = id;
    }
}
