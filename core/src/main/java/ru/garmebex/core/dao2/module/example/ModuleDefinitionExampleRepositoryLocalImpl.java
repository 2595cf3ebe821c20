/*
 * Stores module definition examples in memory, in a ConcurrentHashMap keyed by id, with an
 * AtomicLong supplying ids. save assigns an id when one is missing, validates the entity and puts
 * it in the map. delete stamps a remove date and then removes the entry. findAll,
 * findAllByRemoveIsNull and the name query all return only unmarked entries.
 */
package ru.garmebex.core.dao2.module.example;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExample;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.service.utils.ValidateUtilsService;

public class ModuleDefinitionExampleRepositoryLocalImpl implements ModuleDefinitionExampleRepositoryLocal {
    private final ValidateUtilsService validateUtilsService;

    private final Map<Long, ModuleDefinitionExample> map;

    private AtomicLong idGenerator;


    public ModuleDefinitionExampleRepositoryLocalImpl(ValidateUtilsService validateUtilsService) {
        this.validateUtilsService = validateUtilsService;
        this.map = new ConcurrentHashMap<>();
        this.idGenerator = new AtomicLong();

    }

    @Override
    public ModuleDefinitionExample findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<ModuleDefinitionExample> findAll() {
        // The result comes straight from the map's values without sorting, so its order is
        // unspecified.
        return map.values().stream().filter(c -> c.getRemove() == null).collect(Collectors.toList());
    }

    @Override
    public List<ModuleDefinitionExample> findAllByRemoveIsNull() {
        return findAll();
    }

    @Override
    public List<ModuleDefinitionExample> findAllByModuleDefinitionNameAndRemoveIsNull(String moduleDefinitionId) {
        // This delegates to findAll, so entries with a remove mark never match. Items with no
        // module definition are left out, and the rest match when their definition's name equals
        // the argument.
        return findAll().stream().filter(o -> o.getModuleDefinition() != null && o.getModuleDefinition().getName().equals(moduleDefinitionId)).collect(Collectors.toList());
    }

    @Override
    public ModuleDefinitionExample save(ModuleDefinitionExample entity) {
        // incrementAndGet makes the first generated id 1. A caller-supplied id bypasses the
        // counter entirely.
        if (entity.getId() == null) {
            entity.setId(idGenerator.incrementAndGet());
        }
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(map, entity.getId(), entity);
        return entity;
    }

    @Override
    public void delete(Long id) {
        // Unknown ids are ignored silently. findOne with a null id throws NullPointerException,
        // because ConcurrentHashMap rejects null keys.
        ModuleDefinitionExample obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(ModuleDefinitionExample entity) {
        // The stamp is set before removal, so the object keeps the date after it leaves the map.
        entity.setRemove(new Date());
        map.remove(entity.getId());
    }

    @Override
    public void removeAll() {
        // Each entity is stamped and removed during weakly consistent iteration, and clear catches
        // anything left. The id counter continues from its last value.
        map.values().forEach(this::delete);
        map.clear();
    }
}
