/*
 * Declares operations on module definitions keyed by name. Lookups can optionally read properties.
 * Other methods import a module from a File, then load, remove and instantiate it. A set of
 * changed module names is kept, and clearChangedModules resets it.
 */
package ru.garmebex.core.dao2.module;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.processor.other.exceptions.MainException;

public interface ModuleDefinitionRepositoryLocal {
    /**
     * Fields in an interface are implicitly public static final, so these two strings act as
     * constants shared by all implementors.
     */
    String fileExtModule = ".smcm";

    String fileNameProperties = "properties.xml";

    ModuleDefinition findOne(String name);

    List<ModuleDefinition> findAllFull(boolean readProperties);

    Optional<ModuleDefinition> findFull(String name, boolean readProperties);

    void initModules();

    String checkForImport(File file) throws Exception;

    ModuleDefinition loadModule(String name, File fileTemp, boolean readProperties) throws IOException;

    void removeModule(ModuleDefinition md) throws Exception;

    ru.garmebex.api.module.Module createModule(ModuleDefinition md) throws MainException;

    Set<String> getChangedModules();

    void clearChangedModules();

    ModuleDefinition save(ModuleDefinition entity);

    void delete(String name);

    void delete(ModuleDefinition entity);

    void stop();

    void reopenDB();

    ObjectElement getInfo(ModuleDefinition md);
}
