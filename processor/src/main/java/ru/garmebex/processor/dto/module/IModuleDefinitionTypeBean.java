/*
 * Read view of one execution context type of a module, keyed by module name and type string, with
 * bounds per type.
 */
package ru.garmebex.processor.dto.module;

import java.util.Date;

import ru.garmebex.processor.dto.IIdGet;

/**
 * An execution context type a module defines, with the bounds for the contexts of that type; -1 as
 * a maximum means unbounded.
 */
public interface IModuleDefinitionTypeBean extends IIdGet {
    String getModuleDefinitionName();

    String getType();

    /**
     * For example, min 0 and max -1 allows any number of sources, none included.
     */
    Integer getMinCountSources();

    Integer getMaxCountSources();

    Integer getMinCountManagedExecutionContexts();

    Integer getMaxCountManagedExecutionContexts();

    Integer getMinCountManagedConfigurations();

    Integer getMaxCountManagedConfigurations();

    Date getVersion();

    Date getCreated();

    Date getRemove();
}
