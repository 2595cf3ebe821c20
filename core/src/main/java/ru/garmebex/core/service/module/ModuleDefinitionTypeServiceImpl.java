/*
 * Works the same way as the settings service, but for module definition types. The map holds an
 * Optional bean per id under CACHE_METHOD_NAME_findOne and a bean list per module definition name
 * under CACHE_METHOD_NAME_find. Loaders return only rows with no remove date. Removal stamps that
 * date, saves the row and clears both views. init empties the map and loads every active row,
 * while updateCache and removeFor rebuild or empty one name's list.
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

import ru.garmebex.core.dao2.module.ec.ModuleDefinitionTypeRepositoryLocal;
import ru.garmebex.core.dto.bean.module.type.ModuleDefinitionTypeBean;
import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionType;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;
import ru.garmebex.processor.other.utils.CacheUtils;

public class ModuleDefinitionTypeServiceImpl implements ModuleDefinitionTypeService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ModuleDefinitionTypeRepositoryLocal repository;

    private final Map<String, Object> cache;


    public ModuleDefinitionTypeServiceImpl(ModuleDefinitionTypeRepositoryLocal repository) {
        this.repository = repository;
        this.cache = new ConcurrentHashMap<>();
    }


    @Override
    public void init() {
        cache.clear();
        // The query already excludes removed rows, so each row goes straight into both views.
        repository.findAllByRemoveIsNull().forEach(o -> updateCache(build(o), false, true));
    }

    private void updateCache(IModuleDefinitionTypeBean obj, boolean update, boolean useRollback) {
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_find, obj.getModuleDefinitionName());
    }

    private void clearCache(IModuleDefinitionTypeBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_find, obj.getModuleDefinitionName());
    }

    @Override
    public Optional<ModuleDefinitionTypeBean> findOne(Long id) {
        // A removed or missing id is loaded as Optional.empty() through findOneDAO.
        return CacheUtils.getOrCreate(cache, () -> findOneDAO(id).map(this::build), CACHE_METHOD_NAME_findOne, id);
    }

    @Override
    public Optional<ModuleDefinitionType> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);

        ModuleDefinitionType moduleDefinitionType = repository.findOne(id);
        // Example: id 5 with a remove date set gives Optional.empty(), the same result as an id
        // with no row.
        return Optional.ofNullable((moduleDefinitionType == null || moduleDefinitionType.getRemove() != null) ? null : moduleDefinitionType);
    }

    private ModuleDefinitionTypeBean build(ModuleDefinitionType moduleDefinitionType) {
        return new ModuleDefinitionTypeBean(moduleDefinitionType);
    }

    @Override
    public List<IModuleDefinitionTypeBean> find(IModuleDefinitionBean moduleDefinition) {
        return CacheUtils.getOrCreateAsArrayList(cache, () -> findPrv(moduleDefinition), CACHE_METHOD_NAME_find, moduleDefinition.getName());
    }

    private List<IModuleDefinitionTypeBean> findPrv(IModuleDefinitionBean moduleDefinition) {
        return repository.findAllByModuleDefinitionNameAndRemoveIsNull(moduleDefinition.getName()).stream()
                .map(this::build).collect(Collectors.toList());
    }

    @Override
    public void updateCache(IModuleDefinitionBean moduleDefinition) {
        // Emptying the list first means the reload replaces this name's cached list instead of
        // merging into it.
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), CACHE_METHOD_NAME_find, moduleDefinition.getName());
        List<IModuleDefinitionTypeBean> list = new ArrayList<>(findPrv(moduleDefinition));
        list.forEach(o -> updateCache(o, false, true));
    }

    private IModuleDefinitionTypeBean remove(IModuleDefinitionTypeBean moduleDefinitionTypeBean) {
        logger.debug("start remove");

        ValidateUtilsServiceImpl.checkMainMin(moduleDefinitionTypeBean, "moduleDefinitionTypeBean");
        // A bean that is already removed returns unchanged, with nothing saved and no cache
        // change.
        if (moduleDefinitionTypeBean.getRemove() != null) {
            return moduleDefinitionTypeBean;
        }

        // Works from a fresh read. If the row is missing or already removed in the store, the
        // given bean is returned and nothing is saved.
        IModuleDefinitionTypeBean result = findOneDAO(moduleDefinitionTypeBean.getId()).map(moduleDefinitionType -> {
            moduleDefinitionType.setRemove(new Date());
            moduleDefinitionType = repository.save(moduleDefinitionType);
            IModuleDefinitionTypeBean resultTmp = build(moduleDefinitionType);
            // The entries to drop are chosen by the saved bean's id and module definition name.
            clearCache(resultTmp);
            return resultTmp;
        }).orElse(moduleDefinitionTypeBean);

        logger.debug("stop remove");
        return result;
    }


    @Override
    public void removeFor(IModuleDefinitionBean moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");

        // The loop walks a copy, because clearCache edits the list cached under this same name
        // while the loop runs.
        new ArrayList<>(find(moduleDefinition)).forEach(this::remove);
        // After all removals, an empty list is left cached for the name.
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), CACHE_METHOD_NAME_find, moduleDefinition.getName());
    }


}
