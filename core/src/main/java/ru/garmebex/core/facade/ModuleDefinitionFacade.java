/*
 * Declares listing, inspection, installation, removal and export of module definition packages,
 * each named by its module name.
 */
package ru.garmebex.core.facade;

import java.io.IOException;
import java.util.List;

import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;

/**
 * Facade over installed module definitions (.smcm packages). A definition is identified by its
 * name. Package files travel as processing file ids of the system facade.
 */
public interface ModuleDefinitionFacade {

    /**
     * Every installed definition, converted to DTOs.
     */
    List<ModuleDefinitionDTO> findAll();

    /**
     * Throws NotFindException for a name that is not installed.
     */
    ModuleDefinitionDTO find(String name);

    /**
     * Names that are not installed are left out.
     */
    List<ModuleDefinitionDTO> find(List<String> names);

    /**
     * Checks the package in the processing file; null means it can be installed, otherwise the
     * reason code of ModuleDefinitionService.checkForImport. The file stays for a later load.
     */
    String checkForImport(long fileId) throws Exception;

    /**
     * Installs the package in the processing file under the file name name, then deletes the
     * processing file.
     */
    ModuleDefinitionDTO load(String name, long fileId, boolean force) throws IOException;

    /**
     * Removes the installed module matched by the DTO's name; an unknown name throws.
     */
    void remove(ModuleDefinitionDTO moduleDefinition);

    /**
     * The modules the given module requires.
     */
    List<ModuleDefinitionDTO> getDependency(ModuleDefinitionDTO moduleDefinition);

    /**
     * Extension of module packages, without the dot.
     */
    String getExtension();

    /**
     * Copies the module's package into a new processing file and returns its id.
     */
    long getData(ModuleDefinitionDTO moduleDefinition);
}
