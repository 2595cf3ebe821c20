/*
 * Serves module definitions from a ConcurrentHashMap cache over the module repository and drives
 * the setting, example and type services for each module. init(Processor) must run before
 * initSettings, load or remove, since they publish events through processor. init() rebuilds the
 * module cache and then each dependent service's cache. load and remove change the repository,
 * then update the three services. Changed-module names kept by the repository become
 * ModuleDefinitionChangedEvent publications and are then cleared.
 */
package ru.garmebex.core.service.module;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.tools.FileTool;
import ru.garmebex.core.dao2.module.ModuleDefinitionRepositoryLocal;
import ru.garmebex.core.dto.bean.module.ModuleDefinitionBean;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.core.other.utils.FileToolImpl;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangedEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionRemoveEvent;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CacheUtils;

public class ModuleDefinitionServiceImpl implements ModuleDefinitionService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ModuleDefinitionRepositoryLocal moduleDefinitionRepository;

    private final ModuleDefinitionSettingService moduleDefinitionSettingService;
    private final ModuleDefinitionExampleService moduleDefinitionExampleService;
    private final ModuleDefinitionTypeService moduleDefinitionTypeService;

    private final Map<String, Object> cache;

    /**
     * Assigned only by init(Processor), not by the constructor; it stays null until then, and
     * every event publication dereferences it.
     */
    private Processor processor;

    public ModuleDefinitionServiceImpl(ModuleDefinitionRepositoryLocal moduleDefinitionRepository, ModuleDefinitionSettingService moduleDefinitionSettingService,
                                       ModuleDefinitionExampleService moduleDefinitionExampleService, ModuleDefinitionTypeService moduleDefinitionTypeService) {
        this.moduleDefinitionRepository = moduleDefinitionRepository;

        this.moduleDefinitionSettingService = moduleDefinitionSettingService;
        this.moduleDefinitionExampleService = moduleDefinitionExampleService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;

        this.cache = new ConcurrentHashMap<>();
    }

    public void init(Processor processor) {
        this.processor = processor;
    }

    /**
     * This check with the false flag is the shared readiness filter for findAll, findOne and
     * findOneDAO.
     */
    private boolean isReady(ModuleDefinition moduleDefinition) {
        return ValidateUtilsServiceImpl.isReady(moduleDefinition, false);
    }

    @Override
    public void init() {
        logger.debug("start init");

        // initModules runs before the cache is emptied, so findAll reads the repository state it
        // produced.
        moduleDefinitionRepository.initModules();
        cache.clear();
        // The list is copied because it came from the cache that the next line clears; replaying
        // it through updateCache writes one findOne entry per module plus the findAll list.
        List<IModuleDefinitionBean> all = new ArrayList<>(findAll());
        cache.clear();
        all.forEach(o -> updateCache(o, false));

        //inits
        moduleDefinitionExampleService.init();
        moduleDefinitionSettingService.init();
        moduleDefinitionTypeService.init();

        logger.debug("stop init");
    }

    @Override
    public void initSettings() {
        List<IModuleDefinitionBean> all = findAll();
        List<ModuleDefinition> allDAO = findAllDAO();
        // A changed name produces an event only if it is among the ready cached beans and among
        // the repository rows; the event carries the cached bean. With changed names a and b where
        // b is not ready, one event is published, for a. The set is cleared afterwards, including
        // names that matched nothing.
        moduleDefinitionRepository.getChangedModules().forEach(c -> {
            all.stream().filter(m -> Objects.equals(m.getName(), c)).findFirst().ifPresent(m -> {
                allDAO.stream().filter(m2 -> Objects.equals(m2.getName(), c)).findFirst().ifPresent((m2) -> {
                    processor.getEventService().publishEvent(new ModuleDefinitionChangedEvent(m));
                });
            });
        });
        moduleDefinitionRepository.clearChangedModules();
    }

    @Override
    public void stop() {
        moduleDefinitionRepository.stop();
    }

    @Override
    public List<IModuleDefinitionBean> findAll() {
        // Only ready modules are listed, under a key made of the constant alone.
        return CacheUtils.getOrCreateAsArrayList(cache, () ->
                findAllDAO().stream().filter(this::isReady).map(this::build).collect(Collectors.toList()), CACHE_METHOD_NAME_findAll);
    }

    @Override
    public List<ModuleDefinition> findAllDAO() {
        return moduleDefinitionRepository.findAllFull(false);
    }

    private ModuleDefinitionBean build(ModuleDefinition moduleDefinition) {
        return new ModuleDefinitionBean(moduleDefinition);
    }

    private Optional<ModuleDefinition> findOneFullDAO(String uuid) {
        return moduleDefinitionRepository.findFull(uuid, false);
    }

    @Override
    public Optional<IModuleDefinitionBean> findOne(String uuid) {
        // Callers in this class pass the module name as uuid, and that string is the cache key;
        // modules that are not ready give empty.
        return CacheUtils.getOrCreate(cache, () -> findOneFullDAO(uuid).filter(this::isReady).map(this::build), CACHE_METHOD_NAME_findOne, uuid);
    }

    @Override
    public Optional<ModuleDefinition> findOneDAO(String uuid) {
        ValidateUtilsServiceImpl.checkString(uuid, "uuid");
        ModuleDefinition moduleDefinition = moduleDefinitionRepository.findOne(uuid);
        // The string is checked first; a missing row and a row that is not ready both give empty.
        return Optional.ofNullable(moduleDefinition != null && isReady(moduleDefinition) ? moduleDefinition : null);
    }

    public ru.garmebex.api.module.Module getInstance(IModuleDefinitionBean moduleDefinitionBean) throws MainException {
        try {
            // Reads the full row with the true flag. When the bean has no home directory, the
            // freshly built bean replaces its cache entries with update=true before the module
            // instance is created. Any failure, including NotFindException for a missing row,
            // evicts the bean and rethrows.
            return moduleDefinitionRepository.findFull(moduleDefinitionBean.getName(), true).map(moduleDefinition -> {
                if (moduleDefinitionBean.getHomeDirectory() == null) {
                    updateCache(build(moduleDefinition), true);
                }
                return moduleDefinitionRepository.createModule(moduleDefinition);
            }).orElseThrow(() -> new NotFindException(moduleDefinitionBean.getName()));
        } catch (Exception e) {
            clearCache(moduleDefinitionBean);
            throw e;
        }
    }

    private void updateCache(IModuleDefinitionBean obj, boolean update) {
        // Both entries are keyed by the module name, matching findOne's key.
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getName());
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_findAll);
    }

    private void clearCache(IModuleDefinitionBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getName());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_findAll);
    }

    @Override
    public String checkForImport(File file) throws Exception {
        return moduleDefinitionRepository.checkForImport(file);
    }

    @Override
    public IModuleDefinitionBean load(String name, File file, boolean force) throws IOException {
        // The module's own cache is refreshed before the three services rebuild theirs from the
        // same bean. The change event is published only if the repository lists this name as
        // changed. The whole changed set is then cleared, dropping any other names in it.
        ModuleDefinition moduleDefinition = moduleDefinitionRepository.loadModule(name, file, force);
        ModuleDefinitionBean moduleDefinitionBean = build(moduleDefinition);
        updateCache(moduleDefinitionBean, true);
        moduleDefinitionSettingService.updateCache(moduleDefinitionBean);
        moduleDefinitionExampleService.updateCache(moduleDefinitionBean);
        moduleDefinitionTypeService.updateCache(moduleDefinitionBean);
        if (moduleDefinitionRepository.getChangedModules().contains(moduleDefinition.getName())) {
            processor.getEventService().publishEvent(new ModuleDefinitionChangedEvent(moduleDefinitionBean));
        }
        moduleDefinitionRepository.clearChangedModules();
        return moduleDefinitionBean;
    }

    @Override
    public void remove(IModuleDefinitionBean moduleDefinitionBean) {
        // Nothing happens if no full row exists for the name. The removal event is published
        // before the repository deletes anything, and checked exceptions from removeModule are
        // wrapped in RuntimeException. Dependent services and caches are cleaned only after
        // removal succeeds, and the bean must be a ModuleDefinitionBean because of the cast.
        findOneFullDAO(moduleDefinitionBean.getName()).ifPresent(moduleDefinition -> {
            processor.getEventService().publishEvent(new ModuleDefinitionRemoveEvent(moduleDefinitionBean));
            try {
                moduleDefinitionRepository.removeModule(moduleDefinition);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            moduleDefinitionSettingService.removeFor(moduleDefinitionBean);
            moduleDefinitionExampleService.removeFor((ModuleDefinitionBean) moduleDefinitionBean);
            moduleDefinitionTypeService.removeFor(moduleDefinitionBean);
            clearCache(moduleDefinitionBean);
        });
    }

    @Override
    public List<IModuleDefinitionBean> getChangedModules() {
        // findOne(name).stream() yields zero or one bean, so changed names that are unknown or not
        // ready are dropped.
        return moduleDefinitionRepository.getChangedModules().stream().flatMap(name -> findOne(name).stream()).collect(Collectors.toList());
    }

    @Override
    public List<IModuleDefinitionBean> findRequiredModules(IModuleDefinitionBean moduleDefinition) {
        // Each required module is re-read by name and unwrapped with get(), so a required module
        // without a full row throws NoSuchElementException; an unknown module yields an empty
        // list.
        return findOneFullDAO(moduleDefinition.getName()).map(m -> m.getRequiredModules().stream()
                .map(m2 -> findOneFullDAO(m2.getName()).get()).<IModuleDefinitionBean>map(this::build).collect(Collectors.toList())).orElse(new ArrayList<>());
    }

    @Override
    public Optional<byte[]> getData(IModuleDefinitionBean moduleDefinition) {
        return findOneFullDAO(moduleDefinition.getName()).map(m -> {
            try {
                // Reads the whole module file into memory; IOException becomes MainException, and
                // a module without a full row gives empty.
                return FileUtils.readFileToByteArray(m.getModuleFile());
            } catch (IOException e) {
                throw new MainException("error read module", e);
            }
        });
    }

    @Override
    public void handleModuleDefinitionChangeStart(ModuleDefinitionChangeStartEvent moduleDefinitionChangeStartEvent) {
        // Sets the flag on the bean findOne returns, cast to ModuleDefinitionBean; unknown or not
        // ready modules are skipped.
        findOne(moduleDefinitionChangeStartEvent.getModuleDefinition().getName()).ifPresent(md -> ((ModuleDefinitionBean) md).setInUpdatePhase(true));
    }

    public FileTool getFileTool(IModuleDefinitionBean moduleDefinition) {
        // A new FileToolImpl is created on each call, rooted at the bean's home directory.
        return new FileToolImpl(moduleDefinition.getHomeDirectory());
    }

    public ObjectElement getInfo(IModuleDefinitionBean moduleDefinitionBean) {
        // Looks the row up by name with findOne directly, without the readiness filter that
        // findOneDAO applies.
        return moduleDefinitionRepository.getInfo(moduleDefinitionRepository.findOne(moduleDefinitionBean.getName()));
    }

}
