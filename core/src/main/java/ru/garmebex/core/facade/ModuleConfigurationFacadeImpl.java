/*
 * Turns DTO-level requests about module configurations into calls on the processor's configuration
 * and container services, converting the resulting beans back to DTOs through converterFacade.
 * Almost every method first resolves the ids carried by the incoming DTOs into stored beans and
 * throws NotFindException when a lookup comes back empty. Work-directory file operations either go
 * to moduleConfigurationService or, for listing and path lookup, resolve the folder here and use
 * isInsideDirectory to keep it under the configuration's work directory. Files moving in or out
 * pass through systemFacade's processing-file store and are referred to by a numeric id.
 */
package ru.garmebex.core.facade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.other.utils.FileUtils;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.FileDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

public class ModuleConfigurationFacadeImpl implements ModuleConfigurationFacade {
    /**
     * Used only by create, for a debug entry when it starts.
     */
    private final Logger logger = LogManager.getLogger(this.getClass()) ;

    private final ConverterFacade converterFacade;
    private final ModuleDefinitionService moduleDefinitionService;
    private final ApplicationService applicationService;
    /**
     * Runs validation-group checks on DTOs, alongside the static ValidateUtilsServiceImpl checks
     * used throughout.
     */
    private final ValidateUtilsService validateUtilsService;
    private final SystemFacade systemFacade;
    private final Processor processor;
    /**
     * Handles file operations on a configuration's work directory. Lookup, persistence, move and
     * copy go through processor.getModuleConfigurationService() instead.
     */
    private final ModuleConfigurationService moduleConfigurationService;

    public ModuleConfigurationFacadeImpl(ConverterFacade converterFacade, ModuleDefinitionService moduleDefinitionService,
                                         ApplicationService applicationService, ValidateUtilsService validateUtilsService,
                                         SystemFacade systemFacade, Processor processor, ModuleConfigurationService moduleConfigurationService) {
        this.converterFacade = converterFacade;
        this.moduleDefinitionService = moduleDefinitionService;
        this.applicationService = applicationService;
        this.validateUtilsService = validateUtilsService;
        this.systemFacade = systemFacade;
        this.processor = processor;
        this.moduleConfigurationService = moduleConfigurationService;
    }

    /**
     * Applies the static creation checks, then the New validation group. It then resolves the
     * container (required), the application (only when one is given, otherwise null) and the
     * module definition by name. LoggerType is mapped by enum constant name, so the DTO and
     * processor enums must share names or valueOf throws IllegalArgumentException. A null logger
     * type throws NullPointerException at name().
     */
    @Override
    public ModuleConfigurationDTO create(ModuleConfigurationDTO moduleConfiguration) {
        logger.debug("start ");
        ValidateUtilsServiceImpl.checkMainCreate(moduleConfiguration, "ModuleConfigurationDTO");
        validateUtilsService.checkObjectByValidator(moduleConfiguration, New.class);

        IModuleConfigurationBean cfg = processor.getModuleConfigurationService().create(
                processor.getContainerService().findOne(moduleConfiguration.getContainer().getId()).orElseThrow(() -> new NotFindException("Container")),
                moduleConfiguration.getApplication() != null ? applicationService.findOne(moduleConfiguration.getApplication().getId()).orElseThrow(() -> new NotFindException("Application")) : null,
                moduleDefinitionService.findOne(moduleConfiguration.getModuleDefinition().getName()).orElseThrow(() -> new NotFindException("ModuleDefinition")),
                moduleConfiguration.getName(),
                moduleConfiguration.getDescription(),
                moduleConfiguration.getDataSavePeriod(),
                moduleConfiguration.getBufferSize(),
                moduleConfiguration.getThreadBufferSize(),
                moduleConfiguration.getGenerateSystemData(),
                LoggerType.valueOf(moduleConfiguration.getLoggerType().name()),
                moduleConfiguration.getLogErrors(),
                moduleConfiguration.getEnable(), false
        );
        return converterFacade.convert(cfg);
    }

    @Override
    public ModuleConfigurationDTO update(ModuleConfigurationDTO moduleConfiguration) {
        ValidateUtilsServiceImpl.checkMainMin(moduleConfiguration, "ModuleConfigurationDTO");

        // Initialised to null so the converted result after the try can refer to it.
        IModuleConfigurationBean cfg = null;
        try {
            validateUtilsService.checkObjectByValidator(moduleConfiguration, Exist.class);
            // Edits the copy returned by getCopyForChange, so the stored bean stays unchanged
            // until the service's update call.
            cfg = processor.getModuleConfigurationService().findOne(moduleConfiguration.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")).getCopyForChange();
            // Container, application, module name, name and description are always overwritten.
            // Application and module name become null when the DTO omits them.
            cfg.setContainerId(moduleConfiguration.getContainer().getId());
            cfg.setApplicationId(moduleConfiguration.getApplication()!=null?moduleConfiguration.getApplication().getId():null);
            cfg.setModuleName(moduleConfiguration.getModuleDefinition() != null ? moduleConfiguration.getModuleDefinition().getName() : null);
            cfg.setName(moduleConfiguration.getName());
            cfg.setDescription(moduleConfiguration.getDescription());
            // The remaining fields are overwritten only when the DTO value is non-null. For
            // example, a null bufferSize with enable false keeps the stored buffer size and sets
            // enable to false.
            if (moduleConfiguration.getDataSavePeriod() != null)
                cfg.setDataSavePeriod(moduleConfiguration.getDataSavePeriod());

            if (moduleConfiguration.getBufferSize() != null)
                cfg.setBufferSize(moduleConfiguration.getBufferSize());
            if (moduleConfiguration.getThreadBufferSize() != null)
                cfg.setThreadBufferSize(moduleConfiguration.getThreadBufferSize());
            if (moduleConfiguration.getGenerateSystemData() != null)
                cfg.setGenerateSystemData(moduleConfiguration.getGenerateSystemData());
            if (moduleConfiguration.getEnable() != null)
                cfg.setEnable(moduleConfiguration.getEnable());
            if (moduleConfiguration.getLoggerType() != null)
                cfg.setLoggerType(LoggerType.valueOf(moduleConfiguration.getLoggerType().name()));
            if (moduleConfiguration.getLogErrors() != null)
                cfg.setLogErrors(moduleConfiguration.getLogErrors());

            cfg = processor.getModuleConfigurationService().update(cfg);
        } catch (RuntimeException e){
            throw new RuntimeException("error 1", e);
        }
        return  converterFacade.convert(cfg);
    }

    /**
     * Checks both DTOs, then resolves the configuration and the target container before handing
     * both to the service's move. A missing configuration is reported with the text
     * "ExternalConfiguration".
     */
    @Override
    public ModuleConfigurationDTO move(ModuleConfigurationDTO cfg, ContainerDTO containerTo) {
        ValidateUtilsServiceImpl.checkMainMin(cfg, "ModuleConfigurationDTO");
        ValidateUtilsServiceImpl.checkMainMin(containerTo, "ContainerDTO");

        IModuleConfigurationBean  cfgbean = processor.getModuleConfigurationService().move(
                processor.getModuleConfigurationService().findOne(cfg.getId()).orElseThrow(() -> new NotFindException("ExternalConfiguration")),
                processor.getContainerService().findOne(containerTo.getId()).orElseThrow(() -> new NotFindException("Container")));
        return  converterFacade.convert(cfgbean);
    }

    /**
     * Returns the caller's own DTO rather than a conversion of the bean returned by remove.
     */
    @Override
    public ModuleConfigurationDTO delete(ModuleConfigurationDTO moduleConfiguration) {
        ValidateUtilsServiceImpl.checkObject(moduleConfiguration, "moduleConfigurationDTO");

        IModuleConfigurationBean cfg = processor.getModuleConfigurationService().findOne(moduleConfiguration.getId()).orElseThrow(() -> new NotFindException("cfg"));
        cfg = processor.getModuleConfigurationService().remove(processor.getModuleConfigurationService().findOne(moduleConfiguration.getId()).orElseThrow(() -> new NotFindException("cfg")));
        return  moduleConfiguration;
    }

    /**
     * Resolves the container by id, then converts each bean the service returns, keeping its
     * order.
     */
    @Override
    public List<ModuleConfigurationDTO> find(ContainerDTO container) {
        ValidateUtilsServiceImpl.checkObject(container, "container");
        return processor.getModuleConfigurationService().find(processor.getContainerService().findOne(container.getId()).orElseThrow(() -> new NotFindException("Container"))).stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public List<ModuleConfigurationDTO> find(ApplicationDTO applicationDTO) {
        ValidateUtilsServiceImpl.checkObject(applicationDTO, "application");

        return processor.getModuleConfigurationService().find(
                applicationService.findOne(applicationDTO.getId()).orElseThrow(() -> new NotFindException("Application"))).stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    /**
     * Takes the id as given, with no argument check. An unknown id throws NotFindException.
     */
    @Override
    public ModuleConfigurationDTO find(Long id) {
        return processor.getModuleConfigurationService().findOne(id).map(converterFacade::convert).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
    }

    /**
     * Both the container and the name are checked before lookup. Either a missing container or no
     * configuration with that name in it throws NotFindException.
     */
    @Override
    public ModuleConfigurationDTO find(ContainerDTO container, String name) {
        ValidateUtilsServiceImpl.checkObject(container, "container");
        ValidateUtilsServiceImpl.checkString(name, "name");

        return processor.getModuleConfigurationService().findOne(
                processor.getContainerService().findOne(container.getId()).orElseThrow(() -> new NotFindException("Container")), name).map(converterFacade::convert).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
    }

    /**
     * Returns an empty string when the configuration is not found. An unknown root container id
     * falls back to null instead of failing, unlike findByPath.
     */
    @Override
    public String getPathName(ModuleConfigurationDTO moduleConfigurationDTO, ContainerDTO rootContainer) {
        return processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).map(m ->
            processor.getModuleConfigurationService().genPath(m, rootContainer != null ? processor.getContainerService().findOne(rootContainer.getId()).orElse(null) : null)
        ).orElse("");
    }

    /**
     * A null root container is passed through as null. A non-null root with an unknown id throws,
     * and the not-found message includes the searched name.
     */
    @Override
    public ModuleConfigurationDTO findByPath(ContainerDTO rootContainer, String name) {
        return converterFacade.convert(
                processor.getModuleConfigurationService().findByPath(name, rootContainer != null ?
                        processor.getContainerService().findOne(rootContainer.getId()).orElseThrow(() -> new NotFindException("Container")) : null).orElseThrow(() ->
                        new NotFindException(String.format("ModuleConfiguration %s", name))));
    }

    /**
     * Returns paths relative to the chosen folder with "/" separators. For example, work directory
     * /w, folder "a" and file /w/a/b/c.txt gives "b/c.txt". A missing work directory, a folder
     * that normalises outside it (such as "../x") or a missing folder all yield an empty list.
     */
    @Override
    public List<String> getFileNamesInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String folder) throws IOException {
        IModuleConfigurationBean m = processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        String workDirectory = processor.getModuleConfigurationService().getWorkDirectory(m);
        File workDirectoryFile = new File(workDirectory);
        if (!workDirectoryFile.exists())
            return Collections.emptyList();

        File f = folder != null ? new File(workDirectoryFile, folder) : workDirectoryFile;
        if (!isInsideDirectory(workDirectoryFile, f) || !f.exists())
            return Collections.emptyList();

        Path rootFolderPath = f.toPath();
        var list =  FileUtils.getAllPaths(f);
        // Backslashes are replaced so Windows separators come out as "/". Blank entries are
        // dropped, which removes the folder itself, because relativizing a path against itself
        // gives an empty path.
        return list.stream().map(p -> rootFolderPath.relativize(p).toString()).map(p -> p.replaceAll("\\\\" , "/")).filter(p -> !p.isBlank()).collect(Collectors.toList());
    }

    /**
     * Lists only the direct children of the folder, sorted by file name. The same empty-list rules
     * as getFileNamesInWorkDirectory apply, and a target that is a file or is unreadable also
     * gives an empty list.
     */
    @Override
    public List<FileDTO> dirFolder(ModuleConfigurationDTO moduleConfigurationDTO, String pathFolder) {
        IModuleConfigurationBean m = processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        String workDirectory = processor.getModuleConfigurationService().getWorkDirectory(m);
        File workDirectoryFile = new File(workDirectory);
        if (!workDirectoryFile.exists())
            return Collections.emptyList();

        File f = pathFolder != null ? new File(workDirectoryFile, pathFolder) : workDirectoryFile;
        if (!isInsideDirectory(workDirectoryFile, f))
            return Collections.emptyList();
        if (f.exists() && f.isDirectory() && f.canRead() && f.listFiles() != null)
            return Arrays.stream(f.listFiles()).map(FileDTO::new).sorted(Comparator.comparing(FileDTO::getName)).collect(Collectors.toList());

        return Collections.emptyList();
    }

    /**
     * Resolves the stored bean and lets moduleConfigurationService decide how the path is
     * interpreted.
     */
    @Override
    public boolean isFileExist(ModuleConfigurationDTO moduleConfigurationDTO, String path) {
        return moduleConfigurationService.isFileExist(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), path);
    }

    @Override
    public long downloadFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path) throws IOException {
        // The service supplies the file inside the work directory. It is copied to a temporary
        // file, and that copy is what gets registered.
        File file = moduleConfigurationService.downloadFileInWorkDirectory(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), path);
        File tempFile = File.createTempFile("cfg", null);
        org.apache.commons.io.FileUtils.copyFile(file,tempFile);
        // The returned id names the registered temporary copy in systemFacade's processing store,
        // not the work-directory file.
        return systemFacade.processingFilePut(tempFile);
    }

    /**
     * Takes a file previously stored under fileId and places it at path/name in the work
     * directory. The stored entry is deleted only after the upload returns. If the upload throws,
     * the entry remains.
     */
    @Override
    public void uploadFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path, String name, long fileId) throws IOException {
        File file = systemFacade.processingFileGet(fileId).get();
        moduleConfigurationService.uploadFileInWorkDirectory(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), path, name, file);
        systemFacade.processingFileDelete(fileId);
    }

    /**
     * Delegates removal to the service and returns its result.
     */
    @Override
    public boolean removeFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path) {
        return moduleConfigurationService.removeFileInWorkDirectory(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), path);
    }

    /**
     * Delegates the rename from path to pathNew to the service.
     */
    @Override
    public boolean renameFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path, String pathNew) {
        return moduleConfigurationService.renameFileInWorkDirectory(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), path, pathNew);
    }

    /**
     * Delegates extraction of the archive at path to the service. Whether existing files are
     * replaced is governed by overwrite.
     */
    @Override
    public boolean unzipFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path, boolean overwrite) {
        return moduleConfigurationService.unzipFileInWorkDirectory(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), path, overwrite);
    }

    /**
     * Copies the stored configuration into the container resolved from containerDTO and returns
     * the converted copy. Either missing object throws NotFindException.
     */
    @Override
    public ModuleConfigurationDTO copy(ModuleConfigurationDTO moduleConfigurationDTO, ContainerDTO containerDTO) {
        ValidateUtilsServiceImpl.checkObject(moduleConfigurationDTO, "moduleConfigurationDTO");
        return converterFacade.convert(processor.getModuleConfigurationService().copy(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")), processor.getContainerService().findOne(containerDTO.getId()).orElseThrow(() -> new NotFindException("Container"))));
    }


    /**
     * Unlike the listing methods, this neither requires the directory to exist nor returns an
     * empty result. A folder outside the work directory throws IllegalArgumentException, and a
     * valid one returns an absolute path.
     */
    @Override
    public String getWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String folder) {
        IModuleConfigurationBean moduleConfiguration = processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        String workDirectory = processor.getModuleConfigurationService().getWorkDirectory(moduleConfiguration);
        File workDirectoryFile = new File(workDirectory);

        File f = folder != null ? new File(workDirectoryFile, folder) : workDirectoryFile;
        if (!isInsideDirectory(workDirectoryFile, f))
            throw new IllegalArgumentException("folder is outside of work directory");
        return f.getAbsolutePath();

    }

    /**
     * Both paths are made absolute and normalised, so "." and ".." segments are resolved before
     * comparison. Path.startsWith compares whole name elements, so /w2 is not inside /w, while /w
     * itself counts as inside. Example: base /w and file /w/a/../../etc normalise to /etc, giving
     * false.
     */
    private static boolean isInsideDirectory(File baseDirectory, File file) {
        Path basePath = baseDirectory.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath);
    }
}
