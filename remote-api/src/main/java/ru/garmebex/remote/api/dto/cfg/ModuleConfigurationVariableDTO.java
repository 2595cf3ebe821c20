/*
 * Carrier of one configuration variable for the remote API, exposed through IValue. It is built by
 * a single constructor that copies its arguments.
 */
package ru.garmebex.remote.api.dto.cfg;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;

/**
 * A named, typed variable of a module configuration.
 */
@Getter
@Setter
public class ModuleConfigurationVariableDTO implements IValue {
    private static final long serialVersionUID = 1L;

    private Long id;
    private ModuleConfigurationDTO configuration;
    private String name;
    private ValueType type;
    /**
     * Read through type, and nothing checks that they match; unlike a setting, there are no valid
     * values or subtype to constrain it.
     */
    private Object value;
    private Date created;

    public ModuleConfigurationVariableDTO(Long id, ModuleConfigurationDTO configuration, String name, ValueType type,
                                          Object value, Date created) {
        this.id = id;
        this.configuration = configuration;
        this.name = name;
        this.type = type;
        this.value = value;
        this.created = created;
    }
}
