/*
 * Keeps module definition settings only in memory, in a concurrent map keyed by id. save fills in
 * a missing id from a counter, validates the entity and stores it. Deleting stamps a remove date
 * on the entity and drops it from the map. findAll is the base for the name query, so both return
 * only unmarked entries sorted by id.
 */
package ru.garmebex.core.dao2.module;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.service.utils.ValidateUtilsService;

public class ModuleDefinitionSettingRepositoryLocalImpl implements ModuleDefinitionSettingRepositoryLocal {
    private final ValidateUtilsService validateUtilsService;

    private final Map<Long, ModuleDefinitionSetting> map;

    private AtomicLong idGenerator;

    public ModuleDefinitionSettingRepositoryLocalImpl(ValidateUtilsService validateUtilsService) {
        this.validateUtilsService = validateUtilsService;
        this.map = new ConcurrentHashMap<>();
        this.idGenerator = new AtomicLong();
    }

    @Override
    public ModuleDefinitionSetting findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<ModuleDefinitionSetting> findAll() {
        // ConcurrentHashMap has no fixed iteration order, so sorting by id gives callers a stable
        // order. Entries with a remove date are skipped.
        return map.values().stream().filter(c -> c.getRemove() == null)
                .sorted(Comparator.comparing(ModuleDefinitionSetting::getId)).collect(Collectors.toList());
    }

    @Override
    public List<ModuleDefinitionSetting> findAllByModuleDefinitionNameAndRemoveIsNull(String moduleDefinitionName) {
        return findAll().stream().filter(o -> o.getModuleDefinition() != null && o.getModuleDefinition().getName().equals(moduleDefinitionName)).collect(Collectors.toList());
    }

    @Override
    public ModuleDefinitionSetting save(ModuleDefinitionSetting entity) {
        // The counter starts at 0, so the first generated id is 1 and the next is 2. Ids set by
        // the caller are kept as they are and do not advance the counter.
        if (entity.getId() == null) {
            entity.setId(idGenerator.incrementAndGet());
        }
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(map, entity.getId(), entity);
        return entity;
    }

    @Override
    public void delete(Long id) {
        ModuleDefinitionSetting obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(ModuleDefinitionSetting entity) {
        // The date is written onto the caller's object, so other references to it also see the
        // removal. A null id makes ConcurrentHashMap.remove throw NullPointerException.
        entity.setRemove(new Date());
        map.remove(entity.getId());
    }

    @Override
    public void removeAll() {
        // Iteration over the ConcurrentHashMap view is weakly consistent, so removing entries
        // inside forEach does not throw. clear then drops any entries added in the meantime. The
        // id counter is not reset.
        map.values().forEach(this::delete);
        map.clear();
    }
}
