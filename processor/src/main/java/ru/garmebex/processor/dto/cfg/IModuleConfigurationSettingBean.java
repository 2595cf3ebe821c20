/*
 * One setting value of a configuration, linked to its owning configuration and to the module's
 * default setting.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.processor.dto.IIdGet;

/**
 * The value of one module setting in one configuration. Its name is the name of the module's
 * definition setting it was created from.
 */
public interface IModuleConfigurationSettingBean extends IIdGet, IValue {
    Long getCfgId();

    /**
     * The id of the module's definition setting this value was created from.
     */
    Long getDefaultSettingId();

    String getName();

    Date getCreated();
}
