/*
 * Describes one application setting for XML, mapped by field access to a setting element: a name,
 * a kind, three flags, a path, a per-language description map and an ecForExec string. The full
 * constructor turns each missing argument into a default, and getType applies the same kind rule
 * again if the type is later cleared. The no-argument constructor passes SETTING explicitly, so an
 * instance built by JAXB starts as a SETTING with setting true, transients false, visible true and
 * an empty description.
 */
package ru.garmebex.core.dto.xml.cfg;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import ru.garmebex.remote.api.enumeration.ApplicationSettingType;

/**
 * Описание настройки
 */
@XmlRootElement(name = "setting")
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationSettingXml {

    private String name;
    private ApplicationSettingType type;
    private Boolean setting;
    private String path;
    private Boolean transients;
    private Boolean visible;
    private Map<String, String> description;
    private String ecForExec;

    public ApplicationSettingXml(String name, ApplicationSettingType type, Boolean setting, String path, Boolean transients,
            Boolean visible, Map<String, String> description, String ecForExec) {
        this.name = name;
        // The kind is chosen from the raw setting argument before that argument gets its default:
        // type null and setting null give VARIABLE, but type null and setting false give SETTING,
        // and in both cases setting then ends up non-null.
        this.type = type != null ? type : setting != null ? ApplicationSettingType.SETTING : ApplicationSettingType.VARIABLE;
        this.setting = setting != null ? setting : true;
        this.path = path;
        this.transients = transients != null ? transients : false;
        this.visible = visible != null ? visible : true;
        // The map is copied, so later changes to the caller's map do not reach this object, but
        // the getter hands out this copy itself.
        this.description = description != null ? new HashMap<>(description) : new HashMap<>();
        this.ecForExec = ecForExec;
    }

    public ApplicationSettingXml() {
        this(null, ApplicationSettingType.SETTING, null, null, null, null, null, null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ApplicationSettingType getType() {
        // Only reached after setType(null), since every constructor leaves type non-null; the
        // result is cached in the field.
        if (type == null) {
            type = setting != null ? ApplicationSettingType.SETTING : ApplicationSettingType.VARIABLE;
        }
        return type;
    }

    public void setType(ApplicationSettingType type) {
        this.type = type;
    }

    public Boolean getSetting() {
        return setting;
    }

    public void setSetting(Boolean setting) {
        this.setting = setting;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public Map<String, String> getDescription() {
        return description;
    }

    public void setDescription(Map<String, String> description) {
        this.description = description;
    }

    public String getEcForExec() {
        return ecForExec;
    }

    public void setEcForExec(String ecForExec) {
        this.ecForExec = ecForExec;
    }

}
