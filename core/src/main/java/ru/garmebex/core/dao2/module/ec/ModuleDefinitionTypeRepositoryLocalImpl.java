/*
 * Holds module definition types in an in-memory concurrent map keyed by id. save assigns a missing
 * id, validates and stores the entity. delete marks the entity with a remove date and takes it out
 * of the map. Both listing methods go through findAll, and so does the name query, so each sees
 * only entries that are still present and unmarked.
 */
package ru.garmebex.core.dao2.module.ec;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionType;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.service.utils.ValidateUtilsService;

public class ModuleDefinitionTypeRepositoryLocalImpl implements ModuleDefinitionTypeRepositoryLocal {
    private final ValidateUtilsService validateUtilsService;

    private final Map<Long, ModuleDefinitionType> map;

    private AtomicLong idGenerator;

    public ModuleDefinitionTypeRepositoryLocalImpl(ValidateUtilsService validateUtilsService) {
        this.validateUtilsService = validateUtilsService;
        this.map = new ConcurrentHashMap<>();
        this.idGenerator = new AtomicLong();
    }

    @Override
    public ModuleDefinitionType findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<ModuleDefinitionType> findAll() {
        // No sort is applied, so the order follows ConcurrentHashMap iteration and can change
        // between calls.
        return map.values().stream().filter(c -> c.getRemove() == null).collect(Collectors.toList());
    }

    @Override
    public List<ModuleDefinitionType> findAllByRemoveIsNull() {
        // findAll already filters out entries with a remove date, so this method simply reuses it.
        return findAll();
    }

    @Override
    public List<ModuleDefinitionType> findAllByModuleDefinitionNameAndRemoveIsNull(String moduleDefinitionId) {
        // Entries without a module definition are skipped. The argument is compared with the
        // definition's name using equals.
        return findAll().stream().filter(o -> o.getModuleDefinition() != null && o.getModuleDefinition().getName().equals(moduleDefinitionId)).collect(Collectors.toList());
    }

    @Override
    public ModuleDefinitionType save(ModuleDefinitionType entity) {
        // Generated ids start at 1. A non-null id passed in is used unchanged and does not move
        // the counter. Validation runs after this, so the validator always sees an id.
        if (entity.getId() == null) {
            entity.setId(idGenerator.incrementAndGet());
        }
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(map, entity.getId(), entity);
        return entity;
    }

    @Override
    public void delete(Long id) {
        ModuleDefinitionType obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }

    }

    @Override
    public void delete(ModuleDefinitionType entity) {
        // The remove date stays on the passed object after it leaves the map. Passing an entity
        // whose id is null throws NullPointerException from ConcurrentHashMap.
        entity.setRemove(new Date());
        map.remove(entity.getId());
    }

    @Override
    public void removeAll() {
        // Deleting during forEach is allowed because this map's iterators are weakly consistent.
        // Every entity visited gets a remove date, and clear empties whatever remains.
        map.values().forEach(this::delete);
        map.clear();
    }
}
