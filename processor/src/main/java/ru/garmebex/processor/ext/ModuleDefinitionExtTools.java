/*
 * Engine-facing access to installed modules: lookups by name, the modules updated since the last
 * check, new module instances, file access to a module's folder, and the module's
 * self-description.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.module.Module;
import ru.garmebex.api.tools.FileTool;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

/**
 * The core's installed modules.
 */
public interface ModuleDefinitionExtTools {
    /**
     * The ready modules.
     */
    List<IModuleDefinitionBean> findAll();

    /**
     * The name is the module's uuid, as IModule states; empty when no module has that name.
     */
    Optional<IModuleDefinitionBean> findOne(String name);

    /**
     * The modules loaded in a new version since the last check.
     */
    List<IModuleDefinitionBean> getChangedModules();

    /**
     * A new instance of the module, loading it first if it is not loaded yet.
     */
    Module getInstance(IModuleDefinitionBean moduleDefinition);

    /**
     * Access to the module's home folder.
     */
    FileTool getFileTool(IModuleDefinitionBean moduleDefinition);

    /**
     * The module's description: settings, types and their elements.
     */
    ObjectElement getInfo(IModuleDefinitionBean moduleDefinition);
}
