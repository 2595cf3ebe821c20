/*
 * Manages module configurations: it creates, updates and soft-deletes them through a repository,
 * returns them as beans, and manages a working directory on disk for each configuration. Each bean
 * is built from a repository entity, and lookups through findOneDAO hide entries that carry a
 * removal date. The constructor takes the repository, the container and module-definition services
 * and the root directory. The four-argument init must then supply the remaining services and the
 * processor before init() loads the repository. File operations resolve paths under the
 * configuration's own directory and reject any path that normalises to a location outside it.
 */
package ru.garmebex.core.service.cfg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.cfg.ModuleConfigurationRepositoryLocal;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationBean;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.ContainerService;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;

import static ru.garmebex.core.other.utils.ValueUtils.getStackTraceAsString;
import static ru.garmebex.core.service.utils.ValidateUtilsServiceImpl.checkCollection;
import static ru.garmebex.core.service.utils.ValidateUtilsServiceImpl.checkId;
import static ru.garmebex.core.service.utils.ValidateUtilsServiceImpl.checkMainMin;
import static ru.garmebex.core.service.utils.ValidateUtilsServiceImpl.checkObject;
import static ru.garmebex.core.service.utils.ValidateUtilsServiceImpl.checkString;

@SuppressWarnings("Duplicates")
public class ModuleConfigurationServiceImpl implements ModuleConfigurationService {

    /**
     * Each method logs its start and stop at debug level; sync and the unzip and copy helpers also
     * log the errors they swallow.
     */
    private final Logger logger = LogManager.getLogger(getClass());

    private final ModuleConfigurationRepositoryLocal moduleConfigurationRepository;
    private final ContainerService containerService;
    private final ModuleDefinitionService moduleDefinitionService;
    /**
     * Root under which each configuration gets its own directory, named by getWorkDirectory.
     */
    private final String workDirectoryProcesses;

    /**
     * These four are null until the four-argument init runs, so create, update and init() cannot
     * be used before then.
     */
    private ApplicationService applicationService;
    private ModuleConfigurationSettingService moduleConfigurationSettingService;
    private ModuleConfigurationVariableService moduleConfigurationVariableService;
    private Processor processor;

    public ModuleConfigurationServiceImpl(ModuleConfigurationRepositoryLocal moduleConfigurationRepository,
                                          ContainerService containerService, ModuleDefinitionService moduleDefinitionService,
                                          String workDirectoryProcesses) {
        super();

        this.moduleConfigurationRepository = moduleConfigurationRepository;
        this.containerService = containerService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.workDirectoryProcesses = workDirectoryProcesses;
    }

    public void init(ApplicationService applicationService, ModuleConfigurationSettingService moduleConfigurationSettingService,
                     ModuleConfigurationVariableService moduleConfigurationVariableService,
                     Processor processor) {
        this.applicationService = applicationService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.processor = processor;
    }

    @Override
    public void init() {
        // Builds three lookup maps for the repository: containers and applications keyed by id,
        // and module definitions keyed by name. Collectors.toMap throws IllegalStateException if
        // two entries share a key. The setting and variable services are initialised only after
        // the configurations are loaded.
        moduleConfigurationRepository.init(containerService.getAllDAO().stream().collect(Collectors.toMap(Container::getId, c -> c)),
                applicationService.getAllDAO().stream().collect(Collectors.toMap(Application::getId, a -> a)),
                moduleDefinitionService.findAllDAO().stream().collect(Collectors.toMap(ModuleDefinition::getName, md -> md)));

        moduleConfigurationSettingService.init();
        moduleConfigurationVariableService.init();
    }

    @Override
    public void stop() {
        moduleConfigurationRepository.stop();
    }

    public IModuleConfigurationBean create(IContainerBean container, IApplicationBean application, IModuleDefinitionBean module,
                                           String name, String description, Long dataSavePeriod, Long bufferSize, Long threadBufferSize,
                                           Boolean generateSystemData, LoggerType loggerType, Boolean logErrors, Boolean enable,
                                           boolean needCreateDefault) {
        //<editor-fold desc="Logic">
        logger.debug("start create");
        // The application is optional: a null application creates a configuration that is bound to
        // no application.
        checkMainMin(container, "container");

        if (application != null) {
            checkMainMin(application, "application");
        }

        checkMainMin(module, "module");
        checkString(name, "name");

        // Names must be unique within one container; the check goes through the processor's
        // service and compares the names of that container's existing configurations.
        if (processor.getModuleConfigurationService().find(container).stream()
                .anyMatch(s -> Objects.equals(s.getName(), name))) {
            throw new ArgumentException("name already exist");
        }

        // Each referenced bean is resolved to its stored entity, so a container, application or
        // module definition that is not stored makes creation fail with NotFindException before
        // anything is saved.
        ModuleConfiguration moduleConfiguration = new ModuleConfiguration(moduleConfigurationRepository.getNewId(),
                containerService.findOneDAO(container.getId()).orElseThrow(() -> new NotFindException("Container")),
                application != null ? applicationService.findOneDAO(application.getId()).orElseThrow(() -> new NotFindException("Application")) : null,
                moduleDefinitionService.findOneDAO(module.getName()).orElseThrow(() -> new NotFindException("ModuleDefinition")),
                name, description, dataSavePeriod, bufferSize, threadBufferSize, generateSystemData, loggerType, logErrors,
                enable);

        moduleConfiguration = moduleConfigurationRepository.save(moduleConfiguration);
        ModuleConfigurationBean moduleConfigurationBean = build(moduleConfiguration);

        // For modules that use storage, any leftover directory at the new configuration's path is
        // deleted, so the configuration starts with an empty work area; failures are ignored.
        if (BooleanUtils.isTrue(module.getUseStorage())) {

            FileUtils.deleteQuietly(new File(getWorkDirectory(moduleConfigurationBean)));

        }



        logger.debug("stop create");
        return moduleConfigurationBean;
        //</editor-fold>
    }

    private ModuleConfigurationBean build(ModuleConfiguration moduleConfiguration) {
        return new ModuleConfigurationBean(moduleConfiguration);
    }

    /**
     * Returns the resulting bean paired with three change flags. Flag 0 is set when enable,
     * module, container or application differ after saving. Flag 1 is set when the module name
     * differs from the stored one. Flag 2 is set whenever a module value is converted.
     */
    public Map.Entry<IModuleConfigurationBean, List<Boolean>> update(IModuleConfigurationBean moduleConfigurationBean) {
        //<editor-fold desc="Logic">
        logger.debug("start update");
        checkMainMin(moduleConfigurationBean, "moduleConfigurationBean");

        // The list is mutable because the lambdas below set its flags while saveChanges runs.
        List<Boolean> checks = new ArrayList<>(List.of(false, false, false));

        if (moduleConfigurationBean instanceof ModuleConfigurationBean) {

            // Pending (cached) values are preferred over current ones, so the uniqueness check
            // sees the name and container that are about to be saved.
            String name = (String) ((ModuleConfigurationBean) moduleConfigurationBean).getCachedData("name",
                    moduleConfigurationBean.getName());
            Long containerId = (Long) ((ModuleConfigurationBean) moduleConfigurationBean).getCachedData("container",
                    moduleConfigurationBean.getContainerId());

            if (containerId == null) {
                throw new ArgumentException("container");
            }

            // Another configuration in the target container with the same name is rejected; the
            // bean itself is excluded from the match so it can keep its own name.
            if(processor.getContainerService().findOne(containerId).map(c -> processor.getModuleConfigurationService().find(c))
                    .filter(l -> l.stream()
                            .anyMatch(s -> !Objects.equals(s, moduleConfigurationBean) && Objects.equals(s.getName(), name))).isPresent()){
                throw new ArgumentException("name already exist");
            }
        }

        // A configuration that is absent or removed skips saving entirely, and the caller's bean
        // is returned with all three flags false.
        IModuleConfigurationBean result = findOneDAO(moduleConfigurationBean.getId()).map(cfg -> {

            // Snapshot of the values before the save, which the flags compare against.
            ModuleConfigurationBean objOld = build(cfg);

            String originName = cfg.getName();
            String originModuleName = cfg.getModule().getName();

            ModuleConfigurationBean resultObjTmp = ((ModuleConfigurationBean) moduleConfigurationBean).saveChanges(cfg, o -> {

                // The save callback persists the changed entity and rebuilds a bean from what was
                // stored.
                ModuleConfiguration cfgTmp = moduleConfigurationRepository.save((ModuleConfiguration) o);
                ModuleConfigurationBean resultTmp = build(cfgTmp);

                // переименование папки
                if (!StringUtils.equals(resultTmp.getName(), originName)) {

                    renameDirectory(resultTmp, originName);

                }

                checks.set(0, !Objects.equals(resultTmp.getEnable(), objOld.getEnable()) ||
                        !Objects.equals(resultTmp.getModuleName(), objOld.getModuleName()) ||
                        !Objects.equals(resultTmp.getContainerId(), objOld.getContainerId()) ||
                        !Objects.equals(resultTmp.getApplicationId(), objOld.getApplicationId()));
                checks.set(1, !StringUtils.equals(resultTmp.getModuleName(), originModuleName));

                return resultTmp;
            }, (k, v) -> {

                // The converter turns raw ids and names into entities before they are applied. An
                // id or name that is not found becomes null rather than an error.
                Object value = v;

                if (k.equals("container") && value != null) {
                    value = containerService.findOneDAO((Long) value).orElse(null);
                } else if (k.equals("application") && value != null) {
                    value = applicationService.findOneDAO((Long) value).orElse(null);
                } else if (k.equals("module") && value != null) {
                    value = moduleDefinitionService.findOneDAO((String) value).orElse(null);
                    checks.set(2, true);
                            moduleConfigurationBean.getModuleName();
                }
                return value;
            });

            return moduleConfigurationBean;

        }).orElse(moduleConfigurationBean);

        logger.debug("stop update");
        return Map.entry(result, checks);
        //</editor-fold>
    }

    public IModuleConfigurationBean remove(IModuleConfigurationBean moduleConfigurationBean) {
        //<editor-fold desc="Logic">
        logger.debug("start remove");
        checkMainMin(moduleConfigurationBean, "moduleConfigurationBean");

        // A bean that already has a removal date is returned as is, so repeated removal does
        // nothing.
        if (moduleConfigurationBean.getRemove() != null) {
            return moduleConfigurationBean;
        }

        IModuleConfigurationBean result = findOneDAO(moduleConfigurationBean.getId()).map(cfg -> {

            ModuleConfigurationBean moduleConfigurationBeanCopy = ((ModuleConfigurationBean) moduleConfigurationBean).getCopyForChange();

            // Removal is soft: the entry stays stored with a removal date. Its name gets a random
            // UUID suffix, so the original name can be used again by a new configuration.
            moduleConfigurationBeanCopy.setName(cfg.getName() + "-" + UUID.randomUUID().toString());
            moduleConfigurationBeanCopy.setRemove(new Date());

            return moduleConfigurationBeanCopy.saveChanges(cfg, o -> {
                ModuleConfiguration cfgTmp = moduleConfigurationRepository.save((ModuleConfiguration) o);
                ModuleConfigurationBean resultTmp = build(cfgTmp);
                return resultTmp;
            }, null);

        }).orElse((ModuleConfigurationBean) moduleConfigurationBean);

        logger.debug("stop remove");
        return result;
        //</editor-fold>
    }

    @Override
    public List<ModuleConfiguration> getAllDAO() {
        return moduleConfigurationRepository.findAll();
    }

    public List<IModuleConfigurationBean> getAll() {
        return getAllDAO().stream().map(this::build).collect(Collectors.toList());
    }

    public List<IModuleConfigurationBean> getAllWork() {
        // Only configurations that ValidateUtilsServiceImpl.isReady accepts are returned, loaded
        // through the repository's simple listing.
        return moduleConfigurationRepository.getAllSimple().stream().map(this::build)
                .filter(c -> ValidateUtilsServiceImpl.isReady(c, false)).collect(Collectors.toList());
    }

    public List<IModuleConfigurationBean> find(IContainerBean container) {
        checkMainMin(container, "container");
        return moduleConfigurationRepository.findByContainerId(container.getId()).stream().map(this::build)
                .collect(Collectors.toList());
    }

    public List<IModuleConfigurationBean> find(IModuleDefinitionBean moduleDefinition) {
        checkMainMin(moduleDefinition, "moduleDefinition");
        return moduleConfigurationRepository.findByModuleName(moduleDefinition.getName()).stream().map(this::build)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<IModuleConfigurationBean> findOne(Long id) {
        return findOneDAO(id).map(this::build);
    }

    @Override
    public Optional<ModuleConfiguration> findOneDAO(Long id) {
        checkId(id);
        ModuleConfiguration moduleConfiguration = moduleConfigurationRepository.findOne(id);
        // An entry with a removal date is reported as absent, so callers of findOne and findOneDAO
        // never see removed configurations.
        return Optional.ofNullable(moduleConfiguration != null && moduleConfiguration.getRemove() == null ? moduleConfiguration : null);
    }

    @Override
    public List<ModuleConfiguration> findDAOAll(List<Long> ids) {
        checkCollection(ids, "ids");
        return moduleConfigurationRepository.findByIdsAll(ids);
    }

    @Override
    public void clean() {
        //<editor-fold desc="Logic">
        logger.debug("start clean");
        // Cleaning is done by reopening the repository's database.
        moduleConfigurationRepository.reopenDB();
        logger.debug("stop clean");
        //</editor-fold>
    }

    @Override
    public void sync() {
        //<editor-fold desc="Logic">
        logger.debug("start sync");
        // Any Throwable from the repository sync is logged as a warning and swallowed, so callers
        // never see sync failures.
        try {
            moduleConfigurationRepository.sync();
        } catch (Throwable e) {
            logger.warn(ValueUtils.getStackTraceAsString(e));
        }
        logger.debug("stop sync");
        //</editor-fold>
    }

    public List<IModuleConfigurationBean> find(IApplicationBean application) {
        checkMainMin(application, "application");
        return moduleConfigurationRepository.findByApplicationId(application.getId()).stream().map(this::build)
                .collect(Collectors.toList());
    }

    public String getWorkDirectory(IModuleConfigurationBean configuration) {
        checkMainMin(configuration, "configuration");
        return getWorkDirectory(configuration, configuration.getName());
    }

    /**
     * Builds root, separator, then module-name-id. For example, root /w, module m, name cfg and id
     * 7 give /w/m-cfg-7.
     */
    private String getWorkDirectory(IModuleConfigurationBean configuration, String name) {
        return workDirectoryProcesses + File.separator
                + String.format("%s-%s-%d", configuration.getModuleName(), name, configuration.getId());
    }

    private void renameDirectory(IModuleConfigurationBean configuration, String originConfigurationName) {
        // The old path uses the original name and the new path uses the current name; nothing
        // happens if the old directory does not exist.
        String workDirectorySrc = getWorkDirectory(configuration, originConfigurationName);
        File file = new File(workDirectorySrc);
        if (file.exists()) {
            File fileDst = new File(getWorkDirectory(configuration));
            file.renameTo(fileDst);
        }
    }

    /**
     * Both paths are made absolute and normalised before comparing, so a path such as ../x that
     * leaves the base throws ArgumentException. Path.startsWith compares whole name elements, so
     * /w/m-cfg-70 does not count as inside /w/m-cfg-7.
     */
    private static File checkInWorkDirectory(File workDirectory, File file) {
        Path base = workDirectory.toPath().toAbsolutePath().normalize();
        if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
            throw new ArgumentException("path");
        }
        return file;
    }

    @Override
    public boolean isFileExist(IModuleConfigurationBean configuration, String path) {
        checkString(path, "path");

        // getWorkDirectory also validates the configuration, so a null configuration is rejected
        // there.
        String workDirectory = getWorkDirectory(configuration);
        File file = checkInWorkDirectory(new File(workDirectory), new File(workDirectory, path));
        return file.exists();
    }

    @Override
    public File downloadFileInWorkDirectory(IModuleConfigurationBean configuration, String path) throws IOException {
        checkString(path, "path");

        String workDirectory = getWorkDirectory(configuration);
        File file = checkInWorkDirectory(new File(workDirectory), new File(workDirectory, path));
        // Returns null rather than throwing when the file is missing.
        return file.exists() ? file : null;
    }

    @Override
    public void uploadFileInWorkDirectory(IModuleConfigurationBean configuration, String path, String name, File fileInput) throws IOException {
        checkString(name, "name");
        checkObject(fileInput, "file");

        String workDirectory = getWorkDirectory(configuration);
        File file = null;

        // A blank path puts the file directly in the work directory; otherwise the path is treated
        // as a subfolder.
        if (StringUtils.isNotBlank(path)) {

            File folder = new File(workDirectory, path);
            file = new File(folder, name);

        } else {

            file = new File(workDirectory, name);

        }

        // The containment check runs before any directory is created, so an escaping name or path
        // creates nothing on disk.
        checkInWorkDirectory(new File(workDirectory), file);

        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }

        // Missing parent folders are created first, so the copy can target nested paths that do
        // not yet exist.
        FileUtils.copyFile(fileInput, file);
    }

    @Override
    public boolean removeFileInWorkDirectory(IModuleConfigurationBean configuration, String path) {
        checkString(path, "path");

        File workDirectory = new File(getWorkDirectory(configuration));

        // A missing directory or file counts as success, so deleting the same path twice returns
        // true both times.
        if (!workDirectory.exists()) {
            return true;
        }

        File file = checkInWorkDirectory(workDirectory, new File(workDirectory, path));

        if (!file.exists()) {
            return true;
        }

        // deleteQuietly removes directories recursively and reports failure as false instead of
        // throwing.
        return FileUtils.deleteQuietly(file);
    }

    @Override
    public boolean renameFileInWorkDirectory(IModuleConfigurationBean configuration, String path, String pathNew) {
        checkString(path, "path");
        checkString(pathNew, "pathNew");

        File workDirectory = new File(getWorkDirectory(configuration));

        // Unlike removal, a missing directory or source file returns false.
        if (!workDirectory.exists()) {
            return false;
        }

        File file = checkInWorkDirectory(workDirectory, new File(workDirectory, path));

        if (!file.exists()) {
            return false;
        }

        File fileNew = checkInWorkDirectory(workDirectory, new File(workDirectory, pathNew));

        // Any existing target is deleted first, so the rename replaces it.
        if (fileNew.exists()) {
            fileNew.delete();
        }

        return file.renameTo(fileNew);
    }

    @Override
    public boolean unzipFileInWorkDirectory(IModuleConfigurationBean configuration, String path, boolean overwrite) {
        checkString(path, "path");

        File workDirectory = new File(getWorkDirectory(configuration));

        if (!workDirectory.exists()) {
            return false;
        }

        File file = checkInWorkDirectory(workDirectory, new File(workDirectory, path));

        if (!file.exists()) {
            return false;
        }

        try {

            // unzip
            ru.garmebex.core.other.utils.FileUtils.unzip(file.getAbsolutePath(), workDirectory.getAbsolutePath(), overwrite);
            return true;

        } catch (IOException e) {
            logger.warn("error", e);
        }

        return false;
    }

    @Override
    public void initWorkDirectoryFromPath(IModuleConfigurationBean moduleConfigurationBean, String path) {
        //<editor-fold desc="Logic">
        File fileSrc = new File(path);

        // Only an existing directory is copied; a missing source or a plain file leaves the work
        // directory untouched, and copy errors are logged rather than thrown.
        if (fileSrc.exists() && fileSrc.isDirectory()) {

            File fileDst = new File(getWorkDirectory(moduleConfigurationBean));
            try {
                FileUtils.copyDirectory(fileSrc, fileDst);
            } catch (IOException e) {
                logger.error(getStackTraceAsString(e));
            }

        }
        //</editor-fold>
    }

    public void markChanged(IModuleConfigurationBean moduleConfigurationBean) {
        // Only the id is passed to the repository, which is told the entry has changed.
        moduleConfigurationRepository.markChanged(moduleConfigurationBean.getId());
    }
}
