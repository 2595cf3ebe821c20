/*
 * Installs, removes, lists and exports module definition packages for remote callers. Lookups by
 * name go through moduleDefinitionService, and results go through converterFacade. Package files
 * never travel as bytes. checkForImport and load read a file the system facade holds under a
 * processing file id, and getData writes the package to a temp file and registers it there.
 * checkForImport leaves the file in place, so load can follow with the same id and delete it.
 */
package ru.garmebex.core.facade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;

/**
 * Module definitions are looked up by name; an unknown name throws NotFindException. Package
 * files are exchanged as processing files of the system facade, as in the application facade.
 */
public class ModuleDefinitionFacadeImpl implements ModuleDefinitionFacade {
    private final Logger logger = LogManager.getLogger(this.getClass());

    private final ConverterFacade converterFacade;
    private final ModuleDefinitionService moduleDefinitionService;
    /**
     * Holds processing files by id: it hands them out for import, deletes them after load, and
     * registers exported packages.
     */
    private final SystemFacade systemFacade;

    public ModuleDefinitionFacadeImpl(ConverterFacade converterFacade, ModuleDefinitionService moduleDefinitionService,
                                      SystemFacade systemFacade) {
        this.converterFacade = converterFacade;
        this.moduleDefinitionService = moduleDefinitionService;
        this.systemFacade = systemFacade;
    }

    @Override
    public List<ModuleDefinitionDTO> findAll() {
        return moduleDefinitionService.findAll().stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public ModuleDefinitionDTO find(String name) {
        return converterFacade.convert(findBean(name));
    }

    @Override
    public List<ModuleDefinitionDTO> find(List<String> names) {
        ValidateUtilsServiceImpl.checkObject(names, "names");
        // Optional.stream() turns an unknown name into no element, so it is dropped; order follows
        // the input and a repeated name appears twice. Example: ["a", "x", "a"] with only "a"
        // installed gives two DTOs for "a".
        return names.stream()
                .flatMap(name -> moduleDefinitionService.findOne(name).stream())
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public String checkForImport(long fileId) throws Exception {
        // The file is kept, so load can use the same fileId afterwards.
        return moduleDefinitionService.checkForImport(processingFile(fileId));
    }

    /**
     * The processing file is deleted only after a successful load; after a failure it stays.
     */
    @Override
    public ModuleDefinitionDTO load(String name, long fileId, boolean force) throws IOException {
        // The name is checked before the file lookup, so an invalid name fails without touching
        // the processing file.
        ValidateUtilsServiceImpl.checkString(name, "name");
        IModuleDefinitionBean moduleDefinition = moduleDefinitionService.load(name, processingFile(fileId), force);
        systemFacade.processingFileDelete(fileId);
        return converterFacade.convert(moduleDefinition);
    }

    @Override
    public void remove(ModuleDefinitionDTO moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");
        // findBean checks and resolves the name, so a definition that is not installed throws
        // before remove is called.
        moduleDefinitionService.remove(findBean(moduleDefinition.getName()));
    }

    @Override
    public List<ModuleDefinitionDTO> getDependency(ModuleDefinitionDTO moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");
        // The dependencies come straight from findRequiredModules, in the order it returns them.
        return moduleDefinitionService.findRequiredModules(findBean(moduleDefinition.getName())).stream()
                .map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public String getExtension() {
        return ModuleDefinitionService.MODULE_EXTENSION;
    }

    /**
     * The package bytes go into a temp file registered with the system facade, which deletes it
     * at exit at the latest.
     */
    @Override
    public long getData(ModuleDefinitionDTO moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");
        // An installed module without stored package data also throws
        // NotFindException("ModuleDefinition").
        byte[] data = moduleDefinitionService.getData(findBean(moduleDefinition.getName()))
                .orElseThrow(() -> new NotFindException("ModuleDefinition"));
        try {
            // The suffix is a dot plus MODULE_EXTENSION, so the temp file carries the package
            // extension.
            File tempFile = File.createTempFile("smcm", "." + ModuleDefinitionService.MODULE_EXTENSION);
            Files.write(tempFile.toPath(), data);
            Long fileId = systemFacade.processingFilePut(tempFile);
            // A null id means the file was not registered, so there is no id to give back to the
            // caller.
            if (fileId == null) {
                throw new MainException("processing file not registered");
            }
            return fileId;
        } catch (IOException e) {
            // Failures while creating or writing the temp file are rethrown unchecked as
            // MainException, since getData declares no checked exception.
            throw new MainException("error write module", e);
        }
    }

    /**
     * Shared lookup; the name is checked first, and a missing module's name goes into the message.
     */
    private IModuleDefinitionBean findBean(String name) {
        ValidateUtilsServiceImpl.checkString(name, "name");
        return moduleDefinitionService.findOne(name).orElseThrow(() -> new NotFindException(String.format("ModuleDefinition %s", name)));
    }

    private File processingFile(long fileId) {
        // Used by checkForImport and load; the id goes into the message, so id 7 gives "File 7".
        return systemFacade.processingFileGet(fileId).orElseThrow(() -> new NotFindException(String.format("File %d", fileId)));
    }
}
