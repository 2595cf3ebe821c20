/*
 * Holds one named setting of an application as a serializable value object, optionally linked to a
 * module configuration and to either a setting or a variable of it. The full constructor turns
 * nulls into defaults and copies the description list. The no-argument constructor passes nulls
 * through it, so a bare instance gets the same defaults. Setters assign values unchanged and can
 * bring back nulls the constructor would have replaced. Equality and hashing rest on the id alone.
 */
package ru.garmebex.core.dto.entity.app;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.remote.api.enumeration.ApplicationSettingType;

public class ApplicationSetting implements IId, Serializable {

    private Long id;
    @NotNull(message = "{error.field.empty}")
    private Application application;
    @NotNull(message = "{error.field.empty}")
    private String name;
    private ApplicationSettingType type;
    private ModuleConfigurationSetting setting;
    private ModuleConfigurationVariable variable;
    private ModuleConfiguration configuration;
    @NotNull(message = "{error.field.empty}")
    private Boolean transients;
    @NotNull(message = "{error.field.empty}")
    private Boolean visible;
    private List<Message> description;
    private ExecutionContext ecForExec;

    @XmlTransient
    private Long initDataTargetId = null;
    @XmlTransient
    private Long initDataEcForExecId = null;

    public ApplicationSetting(
            Long id,
            Application application,
            String name,
            ApplicationSettingType type,
            ModuleConfigurationSetting setting,
            ModuleConfigurationVariable variable,
            ModuleConfiguration configuration,
            Boolean transients,
            Boolean visible,
            List<Message> description,
            ExecutionContext ecForExec
            ) {
        this.id = id;
        this.application = application;
        this.name = name;
        // With no type given, the type comes from the variable: type=null with a non-null variable
        // yields VARIABLE, and type=null with variable=null yields SETTING. An explicit type
        // always wins, even when it disagrees with which of setting or variable is set.
        this.type = type == null ? (variable == null ? ApplicationSettingType.SETTING : ApplicationSettingType.VARIABLE) : type;
        this.setting = setting;
        this.variable = variable;
        this.configuration = configuration;
        // Null flags become transients=false and visible=true, so a default-constructed instance
        // already meets the @NotNull rules on these two fields.
        this.transients = transients == null ? false : transients;
        this.visible = visible == null ? true : visible;
        // Copying the caller's list keeps later changes to it from leaking in, and null becomes an
        // empty list, so the description is never null right after construction.
        this.description = description == null ? new ArrayList<>() : new ArrayList<>(description);
        this.ecForExec = ecForExec;
    }
    
    public ApplicationSetting() {
        this(null, null, null, null, null, null, null, null, null, null, null);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ApplicationSettingType getType() {
        return type;
    }

    public void setType(ApplicationSettingType type) {
        this.type = type;
    }

    public ModuleConfigurationSetting getSetting() {
        return setting;
    }

    public void setSetting(ModuleConfigurationSetting setting) {
        this.setting = setting;
    }

    public ModuleConfigurationVariable getVariable() {
        return variable;
    }

    public void setVariable(ModuleConfigurationVariable variable) {
        this.variable = variable;
    }

    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public Boolean getTransients() {
        return transients;
    }

    public void setTransients(Boolean transients) {
        this.transients = transients;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public List<Message> getDescription() {
        return description;
    }

    /**
     * Unlike the constructor, this stores the given reference as is, including null, so caller and
     * object share one list.
     */
    public void setDescription(List<Message> description) {
        this.description = description;
    }

    public ExecutionContext getEcForExec() {
        return ecForExec;
    }

    public void setEcForExec(ExecutionContext ecForExec) {
        this.ecForExec = ecForExec;
    }

    public Long getInitDataTargetId() {
        return initDataTargetId;
    }

    public void setInitDataTargetId(Long initDataTargetId) {
        this.initDataTargetId = initDataTargetId;
    }

    public Long getInitDataEcForExecId() {
        return initDataEcForExecId;
    }

    public void setInitDataEcForExecId(Long initDataEcForExecId) {
        this.initDataEcForExecId = initDataEcForExecId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ApplicationSetting that = (ApplicationSetting) o;
        // Only ids are compared, so two instances with null ids are equal whatever their names or
        // types. hashCode hashes the same single field to stay consistent.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields one by one, so a clone shares the description list and every
        // referenced object with the original.
        return super.clone();
    }

}
