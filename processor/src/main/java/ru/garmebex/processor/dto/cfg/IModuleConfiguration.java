/*
 * The stored configuration that stored commands point to, reduced to its id and module.
 */
package ru.garmebex.processor.dto.cfg;

import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.module.IModule;

/**
 * A stored module configuration as referenced by stored commands.
 */
public interface IModuleConfiguration extends IIdGet {
    IModule getModule();
}
