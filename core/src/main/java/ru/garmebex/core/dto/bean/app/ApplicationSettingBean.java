/*
 * Holds an editable application setting as plain ids: the owning application, plus the optional
 * setting, variable, configuration and ecForExec links and the description message ids. The entity
 * constructor turns each optional link into its id or null. The main constructor defaults the
 * flags and copies the description list. getCopyForChange builds a copy through the bean copy
 * constructor and then calls allowChanges(true). Plain setters report through changeProperty,
 * while Direct setters assign the field immediately.
 */
package ru.garmebex.core.dto.bean.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.app.ApplicationSetting;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.remote.api.enumeration.ApplicationSettingType;

public class ApplicationSettingBean extends EditableBean<ApplicationSettingBean> implements IIdGet {

    /**
     * These keys are passed to changeProperty for the linked ids and the description. Each drops
     * the "Id" suffix of its field, so a change to configurationId is passed under the key
     * "configuration".
     */
    public static final String EDITABLE_FIELD_SETTING = "setting";
    public static final String EDITABLE_FIELD_VARIABLE = "variable";
    public static final String EDITABLE_FIELD_CONFIGURATION = "configuration";
    public static final String EDITABLE_FIELD_DESCRIPTION = "description";
    public static final String EDITABLE_FIELD_EC_FOR_EXEC = "ecForExec";

    private Long id;
    private Long applicationId;
    private String name;
    private ApplicationSettingType type;
    private Long settingId;
    private Long variableId;
    private Long configurationId;
    private Boolean transients;
    private Boolean visible;
    private List<Long> description;
    private Long ecForExecId;

    /**
     * A null transients becomes false, a null visible becomes true and a null description becomes
     * an empty list. type and every id are kept as given, so type may stay null.
     */
    public ApplicationSettingBean(
        Long id,
        Long applicationId,
        String name,
        ApplicationSettingType type,
        Long settingId,
        Long variableId,
        Long configurationId,
        Boolean transients,
        Boolean visible,
        List<Long> description,
        Long ecForExecId
    ) {
        this.id = id;
        this.applicationId = applicationId;
        this.name = name;
        this.type = type;
        this.settingId = settingId;
        this.variableId = variableId;
        this.configurationId = configurationId;
        this.transients = transients != null ? transients : false;
        this.visible = visible != null ? visible : true;
        // The description is copied into a new list, so the bean does not share the caller's list.
        this.description = description != null ? new ArrayList<>(description) : new ArrayList<>();
        this.ecForExecId = ecForExecId;
    }

    /**
     * Goes back through the main constructor, so the description list is copied again. A visible
     * or transients flag set to null by a Direct setter comes back in the copy as true or false
     * respectively.
     */
    public ApplicationSettingBean(ApplicationSettingBean obj) {
        this(
            obj.getId(),
            obj.getApplicationId(),
            obj.getName(),
            obj.getType(),
            obj.getSettingId(),
            obj.getVariableId(),
            obj.getConfigurationId(),
            obj.getTransients(),
            obj.getVisible(),
            obj.getDescription(),
            obj.getEcForExecId()
        );
    }

    /**
     * The application link is read without a check, so the entity must have one. setting,
     * variable, configuration and ecForExec may each be absent, giving a null id. Description
     * messages are mapped to ids without filtering.
     */
    public ApplicationSettingBean(ApplicationSetting obj) {
        this(
            obj.getId(),
            obj.getApplication().getId(),
            obj.getName(),
            obj.getType(),
            obj.getSetting() != null ? obj.getSetting().getId() : null,
            obj.getVariable() != null ? obj.getVariable().getId() : null,
            obj.getConfiguration() != null ? obj.getConfiguration().getId() : null,
            obj.getTransients(),
            obj.getVisible(),
            obj.getDescription().stream().map(Message::getId).collect(Collectors.toList()),
            obj.getEcForExec() != null ? obj.getEcForExec().getId() : null
        );
    }

    @Override
    public ApplicationSettingBean getCopyForChange() {
        ApplicationSettingBean copy = new ApplicationSettingBean(this);
        copy.allowChanges(true);
        return copy;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        changeProperty("name", name, this.name);
    }

    public void setNameDirect(String name) {
        this.name = name;
    }

    public ApplicationSettingType getType() {
        return type;
    }

    public void setType(ApplicationSettingType type) {
        changeProperty("type", type, this.type);
    }

    public void setTypeDirect(ApplicationSettingType type) {
        this.type = type;
    }

    public Long getConfigurationId() {
        return configurationId;
    }

    /**
     * Calls changeProperty with the key "configuration" rather than the field name; the field is
     * not assigned in this method.
     */
    public void setConfigurationId(Long configurationId) {
        changeProperty(EDITABLE_FIELD_CONFIGURATION, configurationId, this.configurationId);
    }

    /**
     * The name follows the key rather than the getter, dropping the "Id" suffix. It assigns the
     * field directly, with no changeProperty call.
     */
    public void setConfigurationDirect(Long configurationId) {
        this.configurationId = configurationId;
    }

    public Long getSettingId() {
        return settingId;
    }

    public void setSettingId(Long settingId) {
        changeProperty(EDITABLE_FIELD_SETTING, settingId, this.settingId);
    }

    public void setSettingDirect(Long settingId) {
        this.settingId = settingId;
    }

    public Long getVariableId() {
        return variableId;
    }

    public void setVariableId(Long variableId) {
        changeProperty(EDITABLE_FIELD_VARIABLE, variableId, this.variableId);
    }

    public void setVariableDirect(Long variableId) {
        this.variableId = variableId;
    }

    public Boolean getTransients() {
        return transients;
    }

    public void setTransients(Boolean transients) {
        changeProperty("transients", transients, this.transients);
    }

    public void setTransientsDirect(Boolean transients) {
        this.transients = transients;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        changeProperty("visible", visible, this.visible);
    }

    public void setVisibleDirect(Boolean visible) {
        this.visible = visible;
    }

    public List<Long> getDescription() {
        return description;
    }

    public void setDescription(List<Long> description) {
        changeProperty(EDITABLE_FIELD_DESCRIPTION, description, this.description);
    }

    /**
     * Stores the list as given, without copying it, and accepts null.
     */
    public void setDescriptionDirect(List<Long> description) {
        this.description = description;
    }

    public Long getEcForExecId() {
        return ecForExecId;
    }

    /**
     * The key passed is "ecForExec", so code matching changes must use EDITABLE_FIELD_EC_FOR_EXEC
     * and not the field name.
     */
    public void setEcForExecId(Long ecForExecId) {
        changeProperty(EDITABLE_FIELD_EC_FOR_EXEC, ecForExecId, this.ecForExecId);
    }

    public void setEcForExecDirect(Long ecForExec) {
        ecForExecId = ecForExec;
    }

    /**
     * Reads the id field directly rather than through getId. The class must match exactly, and two
     * beans whose ids are both null compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationSettingBean that = (ApplicationSettingBean) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hashes only the id, matching equals. The id has no setter, so the hash cannot change after
     * construction.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
