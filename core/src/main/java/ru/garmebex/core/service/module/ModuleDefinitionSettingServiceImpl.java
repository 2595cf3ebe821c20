/*
 * Caches module definition settings that have no remove date, in two views: one bean per id, and
 * one list of beans per module definition name. Lookups go through CacheUtils, passing a loader
 * that reads the repository and wraps each entity in a ModuleDefinitionSettingBean. Removal is
 * soft: it stamps a remove date, saves the row, and takes the bean out of both views. init fills
 * the map from the whole table, while updateCache and removeFor rebuild or empty the list for one
 * module definition.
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

import ru.garmebex.core.dao2.module.ModuleDefinitionSettingRepositoryLocal;
import ru.garmebex.core.dto.bean.module.ModuleDefinitionSettingBean;
import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.other.utils.CacheUtils;

public class ModuleDefinitionSettingServiceImpl implements ModuleDefinitionSettingService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ModuleDefinitionSettingRepositoryLocal moduleDefinitionSettingRepository;

    private final Map<String, Object> cache;


    public ModuleDefinitionSettingServiceImpl(ModuleDefinitionSettingRepositoryLocal moduleDefinitionSettingRepository) {
        this.moduleDefinitionSettingRepository = moduleDefinitionSettingRepository;
        this.cache = new ConcurrentHashMap<>();
    }


    @Override
    public void init() {
        // Cleared first so a repeated init keeps nothing from before; then every row from findAll
        // without a remove date is cached in both views.
        cache.clear();
        moduleDefinitionSettingRepository.findAll().forEach(o -> { if (o.getRemove() == null) updateCache(build(o), false, true); });
    }

    /**
     * Puts the bean into both views: as Optional.of(obj) under "findOne" and its id, and into the
     * list under "find" and its module definition name. Every call in this class passes
     * update=false.
     */
    private void updateCache(IModuleDefinitionSettingBean obj, boolean update, boolean useRollback) {
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), "findOne", obj.getId());
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, "find", obj.getModuleDefinitionName());
    }

    /**
     * Mirror of updateCache, so that after a removal neither the id entry nor the name's list
     * still holds the bean.
     */
    private void clearCache(IModuleDefinitionSettingBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(cache, "findOne", obj.getId());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, "find", obj.getModuleDefinitionName());
    }

    @Override
    public Optional<IModuleDefinitionSettingBean> findOne(Long id) {
        // The loader goes through findOneDAO, so a removed or missing row yields Optional.empty()
        // rather than a bean.
        return CacheUtils.getOrCreate(cache, () -> findOneDAO(id).map(this::build), "findOne", id);
    }

    @Override
    public Optional<ModuleDefinitionSetting> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);

        ModuleDefinitionSetting moduleDefinitionSetting = moduleDefinitionSettingRepository.findOne(id);
        // A soft-deleted row counts as absent: a row with a remove date gives Optional.empty(),
        // the same as an id with no row.
        return Optional.ofNullable((moduleDefinitionSetting == null || moduleDefinitionSetting.getRemove() != null) ? null : moduleDefinitionSetting);
    }

    @Override
    public List<IModuleDefinitionSettingBean> find(IModuleDefinitionBean moduleDefinition) {
        return CacheUtils.getOrCreateAsArrayList(cache, () -> findPrv(moduleDefinition), "find", moduleDefinition.getName());
    }

    private List<IModuleDefinitionSettingBean> findPrv(IModuleDefinitionBean moduleDefinition) {
        // The repository query already skips rows with a remove date, so, unlike init, no per-row
        // check is needed.
        return moduleDefinitionSettingRepository.findAllByModuleDefinitionNameAndRemoveIsNull(moduleDefinition.getName()).stream()
                .map(this::build).collect(Collectors.toList());
    }

    private ModuleDefinitionSettingBean build(ModuleDefinitionSetting moduleDefinitionSetting) {
        return new ModuleDefinitionSettingBean(moduleDefinitionSetting);
    }

    @Override
    public void updateCache(IModuleDefinitionBean moduleDefinition) {
        // The name's list is reset to empty before the reload, so rows removed since the last load
        // drop out of it. Their "findOne" entries are not touched here.
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), "find", moduleDefinition.getName());
        List<IModuleDefinitionSettingBean> list = new ArrayList<>(findPrv(moduleDefinition));
        list.forEach(o -> updateCache(o, false, true));
    }

    private IModuleDefinitionSettingBean remove(IModuleDefinitionSettingBean moduleDefinitionSettingBean) {
        logger.debug("start remove");

        ValidateUtilsServiceImpl.checkMainMin(moduleDefinitionSettingBean, "moduleDefinitionSettingBean");
        // An already removed bean is returned as is, with no save and no cache change.
        if (moduleDefinitionSettingBean.getRemove() != null) {
            return moduleDefinitionSettingBean;
        }

        // Re-reads the row instead of trusting the bean. If the row is missing or already removed,
        // the caller's bean comes back unchanged and the cache is left alone.
        IModuleDefinitionSettingBean result = findOneDAO(moduleDefinitionSettingBean.getId()).map(moduleDefinitionSetting -> {
            moduleDefinitionSetting.setRemove(new Date());
            // The result is built from the saved entity, so it carries the new remove date.
            moduleDefinitionSetting = moduleDefinitionSettingRepository.save(moduleDefinitionSetting);
            IModuleDefinitionSettingBean resultTmp = build(moduleDefinitionSetting);
            clearCache(resultTmp);
            return resultTmp;
        }).orElse(moduleDefinitionSettingBean);

        logger.debug("stop remove");
        return result;
    }


    @Override
    public void removeFor(IModuleDefinitionBean moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");

        // The loop walks a copy, because each remove goes through clearCache and edits the list
        // held under "find" for this name.
        new ArrayList<>(find(moduleDefinition)).forEach(this::remove);
        // Whatever the removals left behind, an empty list ends up stored for the name.
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), "find", moduleDefinition.getName());
    }


}
