/*
 * Carrier of one setting value for the remote API. It implements IValue through its type and value
 * fields. It has two shapes: a stored configuration setting, or a definition setting offered
 * before it exists. Both shapes come from the single constructor and differ only in which ids are
 * null.
 */
package ru.garmebex.remote.api.dto.cfg;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.remote.api.dto.enumeration.ModuleValueType;

/**
 * A setting of a module configuration, or a setting of a module definition shown as a
 * configuration setting not created yet: then id and configuration are null and
 * defaultSettingId is the definition setting's id. validValues and subType come from the
 * definition setting.
 */
@Getter
@Setter
public class ModuleConfigurationSettingDTO implements IValue {
    private static final long serialVersionUID = 1L;

    private Long id;
    private ModuleConfigurationDTO configuration;
    private Long defaultSettingId;
    private String name;
    private ValueType type;
    /**
     * Held as a plain Object; type tells how to read it, and the constructor never checks that the
     * two agree.
     */
    private Object value;
    private Date created;
    /**
     * Stored as the given list, without copying, and possibly null.
     */
    private List<String> validValues;
    private ModuleValueType subType;

    public ModuleConfigurationSettingDTO(Long id, ModuleConfigurationDTO configuration, Long defaultSettingId,
                                         String name, ValueType type, Object value, Date created,
                                         List<String> validValues, ModuleValueType subType) {
        // For a definition setting not created yet, pass null id and configuration, with
        // defaultSettingId set, e.g. (null, null, 7L, name, ...).
        this.id = id;
        this.configuration = configuration;
        this.defaultSettingId = defaultSettingId;
        this.name = name;
        this.type = type;
        this.value = value;
        this.created = created;
        this.validValues = validValues;
        this.subType = subType;
    }
}
