/*
 * Keeps a ConcurrentHashMap of example beans in front of the example repository. init empties the
 * map and refills it from every example whose remove mark is null. findOne and find go through
 * CacheUtils with loaders that read the repository. Removal is a soft delete: it stamps a Date
 * into the remove field, saves the row, then evicts the bean from both its single entry and its
 * module's list.
 */
package ru.garmebex.core.service.module;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.module.example.ModuleDefinitionExampleRepositoryLocal;
import ru.garmebex.core.dto.bean.module.ModuleDefinitionBean;
import ru.garmebex.core.dto.bean.module.example.ModuleDefinitionExampleBean;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExample;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.other.utils.CacheUtils;

public class ModuleDefinitionExampleServiceImpl implements ModuleDefinitionExampleService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ModuleDefinitionExampleRepositoryLocal moduleDefinitionExampleRepository;

    /**
     * One map holds both kinds of entry, keyed through CacheUtils by a method-name constant plus
     * either the example id or the module name.
     */
    private final Map<String, Object> cache;

    public ModuleDefinitionExampleServiceImpl(ModuleDefinitionExampleRepositoryLocal moduleDefinitionExampleRepository) {
        this.moduleDefinitionExampleRepository = moduleDefinitionExampleRepository;
        this.cache = new ConcurrentHashMap<>();
    }

    @Override
    public void init() {
        cache.clear();
        // Clearing first means examples that no longer qualify since the last init leave nothing
        // behind; each qualifying row is then built and written with update=false.
        moduleDefinitionExampleRepository.findAllByRemoveIsNull().forEach(o -> updateCache(build(o), false, true));
    }

    /**
     * Writes the bean as the findOne entry for its id, wrapped in Optional to match what findOne
     * returns, and adds it to the find list of its module name so a later find for that module
     * sees it.
     */
    private void updateCache(ModuleDefinitionExampleBean obj, boolean update, boolean useRollback) {
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_find, obj.getModuleDefinitionName());
    }

    /**
     * Mirrors updateCache: removes the id entry and takes the bean out of its module's list, using
     * the same two key shapes.
     */
    private void clearCache(ModuleDefinitionExampleBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_find, obj.getModuleDefinitionName());
    }

    @Override
    public boolean isReady(ModuleDefinitionExampleBean moduleDefinitionExample) {
        return ValidateUtilsServiceImpl.isReady(moduleDefinitionExample, false);
    }

    @Override
    public Optional<ModuleDefinitionExampleBean> findOne(Long id) {
        // On a miss the loader reads through findOneDAO, so a soft-deleted or missing row yields
        // Optional.empty, which is handed to getOrCreate like a found bean.
        return CacheUtils.getOrCreate(cache, () -> findOneDAO(id).map(this::build), CACHE_METHOD_NAME_findOne, id);
    }

    @Override
    public Optional<ModuleDefinitionExample> findOneDAO(Long id) {
        // The id is checked before the repository call; a missing row and a row with remove set
        // both become empty, so a row with id 5 and a remove date returns empty.
        ValidateUtilsServiceImpl.checkId(id);
        ModuleDefinitionExample moduleDefinitionExample = moduleDefinitionExampleRepository.findOne(id);
        return Optional.ofNullable(moduleDefinitionExample != null && moduleDefinitionExample.getRemove() == null ? moduleDefinitionExample : null);
    }

    private ModuleDefinitionExampleBean build(ModuleDefinitionExample moduleDefinitionExample) {
        return new ModuleDefinitionExampleBean(moduleDefinitionExample);
    }

    @Override
    public List<ModuleDefinitionExampleBean> find(IModuleDefinitionBean moduleDefinition) {
        // The list is keyed only by the module's name, so two module beans with the same name
        // share one cached list.
        return CacheUtils.getOrCreateAsArrayList(cache, () -> findPrv(moduleDefinition), CACHE_METHOD_NAME_find, moduleDefinition.getName());
    }

    private List<ModuleDefinitionExampleBean> findPrv(IModuleDefinitionBean moduleDefinition) {
        return moduleDefinitionExampleRepository.findAllByModuleDefinitionNameAndRemoveIsNull(moduleDefinition.getName()).stream().map(this::build).collect(Collectors.toList());
    }

    @Override
    public void updateCache(ModuleDefinitionBean moduleDefinition) {
        // Resets the module's list to empty before reloading, so examples removed since the last
        // refresh drop out; each current example is then re-added and its id entry rewritten.
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), CACHE_METHOD_NAME_find, moduleDefinition.getName());
        List<ModuleDefinitionExampleBean> list = new ArrayList<>(findPrv(moduleDefinition));
        list.forEach(o -> updateCache(o, false, true));
    }

    /**
     * Удалить пример
     */
    private ModuleDefinitionExampleBean remove(ModuleDefinitionExampleBean moduleDefinitionExampleBean) {
        logger.debug("start remove");
        ValidateUtilsServiceImpl.checkMainMin(moduleDefinitionExampleBean, "moduleDefinitionExampleBean");
        // A bean already carrying a remove date is returned as is, with no save.
        if (moduleDefinitionExampleBean.getRemove() != null) {
            return moduleDefinitionExampleBean;
        }
        // The row is re-read, so if it is missing or already marked in the repository, the input
        // bean is returned unchanged and nothing is saved.
        ModuleDefinitionExampleBean result = findOneDAO(moduleDefinitionExampleBean.getId()).map(moduleDefinitionExample -> {
            moduleDefinitionExample.setRemove(new Date());
            moduleDefinitionExample = moduleDefinitionExampleRepository.save(moduleDefinitionExample);
            ModuleDefinitionExampleBean resultTmp = build(moduleDefinitionExample);
            // Eviction uses the saved bean's id and module name, so the entries written by
            // updateCache are the ones removed.
            clearCache(resultTmp);
            return resultTmp;
        }).orElse(moduleDefinitionExampleBean);
        logger.debug("stop remove");
        return result;
    }

    @Override
    public void removeFor(ModuleDefinitionBean moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");
        // Iterates over a copy of what find returned, because remove edits the per-module entry
        // while the loop runs; afterwards that entry is set to an empty list.
        new ArrayList<>(find(moduleDefinition)).forEach(this::remove);
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), CACHE_METHOD_NAME_find, moduleDefinition.getName());
    }

}
