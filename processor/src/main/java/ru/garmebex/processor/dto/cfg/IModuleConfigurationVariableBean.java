/*
 * A named value stored per configuration, with no link to any definition setting.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.processor.dto.IIdGet;

/**
 * A free named value a module keeps in its configuration.
 */
public interface IModuleConfigurationVariableBean extends IIdGet, IValue {
    Long getCfgId();

    String getName();

    Date getCreated();
}
