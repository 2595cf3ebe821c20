/*
 * Keeps module configuration variables in memory, in a concurrent map keyed by id, and answers
 * lookups by configuration id and variable name. Unlike the setting repository, nothing here is
 * filtered by removal date. The configuration queries also read the map directly, so only findAll
 * seeds the counter that getNewId increments.
 */
package ru.garmebex.core.dao2.cfg;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;

public class ModuleConfigurationVariableRepositoryLocalImpl implements ModuleConfigurationVariableRepositoryLocal {

    private final ValidateUtilsService validateUtilsService;
    private final Map<Long, ModuleConfigurationVariable> map;
    private final AtomicLong idGenerator;

    public ModuleConfigurationVariableRepositoryLocalImpl(ValidateUtilsService validateUtilsService) {
        this.validateUtilsService = validateUtilsService;
        this.map = new ConcurrentHashMap<>();
        this.idGenerator = new AtomicLong(0L);
    }

    @Override
    public ModuleConfigurationVariable findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<ModuleConfigurationVariable> findAll() {
        // Every stored variable is returned, ordered by id.
        List<ModuleConfigurationVariable> collect = map.values().stream()
                .sorted(Comparator.comparing(ModuleConfigurationVariable::getId))
                .collect(Collectors.toList());
        // Seeds the counter once from the highest stored id: with ids 2 and 9 it becomes 9, and
        // the next getNewId returns 10.
        if (this.idGenerator.get() == 0 && !collect.isEmpty()) {
            this.idGenerator.set(collect.get(collect.size() - 1).getId());
        }
        return collect;
    }

    @Override
    public List<ModuleConfigurationVariable> findByConfigurationId(Long cfgId) {
        // Reads the map directly, so results are sorted by id but the counter is not seeded;
        // variables without a configuration are skipped.
        return map.values().stream()
                .filter(o -> o.getCfg() != null && o.getCfg().getId().equals(cfgId))
                .sorted(Comparator.comparing(ModuleConfigurationVariable::getId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ModuleConfigurationVariable> findByConfigurationIdAndNames(Long cfgId, List<String> names) {
        // Matches on the variable's own name; an empty names list gives an empty result.
        return map.values().stream()
                .filter(o -> o.getCfg() != null && o.getCfg().getId().equals(cfgId) && names.contains(o.getName()))
                .sorted(Comparator.comparing(ModuleConfigurationVariable::getId))
                .collect(Collectors.toList());
    }

    @Override
    public ModuleConfigurationVariable save(ModuleConfigurationVariable entity) {
        // Validation precedes the put, and the same object passed in is returned.
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(this.map, entity.getId(), entity);
        return entity;
    }

    @Override
    public void delete(Long id) {
        // An absent id is silently ignored.
        ModuleConfigurationVariable obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(ModuleConfigurationVariable entity) {
        // Removal is a plain map removal, with no removal date stamped on the entity.
        this.map.remove(entity.getId());
    }

    @Override
    public long getNewId() {
        // Atomic increment; the first id is 1 if findAll never seeded the counter.
        return idGenerator.incrementAndGet();
    }
}
