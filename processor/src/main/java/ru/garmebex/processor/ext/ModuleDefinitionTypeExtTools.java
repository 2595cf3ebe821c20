/*
 * Read-only listing of a module's execution context types with their bounds.
 */
package ru.garmebex.processor.ext;

import java.util.List;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;

/**
 * The execution context types the installed modules define.
 */
public interface ModuleDefinitionTypeExtTools {
    /**
     * All types of one module.
     */
    List<IModuleDefinitionTypeBean> find(IModuleDefinitionBean moduleDefinition);
}
