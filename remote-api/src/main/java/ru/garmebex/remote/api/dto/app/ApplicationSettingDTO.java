/*
 * Serializable carrier of one user-facing application setting. It points at whichever
 * configuration part it exposes: a setting, a variable or a whole configuration. The constructor
 * copies every argument as given and ties none of them to type.
 */
package ru.garmebex.remote.api.dto.app;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.enumeration.ApplicationSettingType;

/**
 * A setting an application shows its user: a configuration setting, a variable or a work
 * directory, depending on type. ecForExec is the execution context run after a change.
 */
@Getter
@Setter
public class ApplicationSettingDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private ApplicationSettingType type;
    /**
     * Of setting, variable and configuration, type decides which one the entry stands for. The
     * constructor sets all three as passed, so more than one may be non-null, or all may be null.
     */
    private ModuleConfigurationSettingDTO setting;
    private ModuleConfigurationVariableDTO variable;
    /**
     * A full ModuleConfigurationDTO, so serializing this setting also carries that configuration's
     * container, application and definition when they are set.
     */
    private ModuleConfigurationDTO configuration;
    /**
     * Boxed like visible, so each of the two flags can be true, false or null.
     */
    private Boolean transients;
    private Boolean visible;
    /**
     * May be null; it is held as the given reference and not resolved or copied here.
     */
    private ExecutionContextDTO ecForExec;

    public ApplicationSettingDTO(Long id, String name, ApplicationSettingType type,
                                 ModuleConfigurationSettingDTO setting, ModuleConfigurationVariableDTO variable,
                                 ModuleConfigurationDTO configuration, Boolean transients, Boolean visible,
                                 ExecutionContextDTO ecForExec) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.setting = setting;
        this.variable = variable;
        this.configuration = configuration;
        this.transients = transients;
        this.visible = visible;
        this.ecForExec = ecForExec;
    }
}
