/*
 * Keeps module configuration settings in memory, in a concurrent map keyed by setting id, and
 * answers lookups by configuration and default-setting name. Every query except findOne goes
 * through findAll, which drops settings carrying a removal date, sorts them by id and seeds the id
 * counter. getNewId then hands out ids above the highest one seen, so on a filled map a listing
 * should happen before new ids are requested.
 */
package ru.garmebex.core.dao2.cfg;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;

public class ModuleConfigurationSettingRepositoryLocalImpl implements ModuleConfigurationSettingRepositoryLocal {

    private final ValidateUtilsService validateUtilsService;
    /**
     * Holds settings by id; delete takes the entry out, so a setting with a removal date stays
     * here only if it was saved that way.
     */
    private final Map<Long, ModuleConfigurationSetting> map;
    /**
     * Counter behind getNewId; zero means not yet seeded, which is the state findAll checks before
     * seeding it.
     */
    private final AtomicLong idGenerator;

    public ModuleConfigurationSettingRepositoryLocalImpl(ValidateUtilsService validateUtilsService) {
        this.validateUtilsService = validateUtilsService;
        this.map = new ConcurrentHashMap<>();
        this.idGenerator = new AtomicLong(0L);
    }

    @Override
    public ModuleConfigurationSetting findOne(Long id) {
        // Plain lookup without the removal filter that findAll applies; returns null for an absent
        // id and never seeds the counter.
        return map.get(id);
    }

    @Override
    public List<ModuleConfigurationSetting> findAll() {
        List<ModuleConfigurationSetting> collect = map.values().stream()
                .filter(c -> c.getRemove() == null)
                .sorted(Comparator.comparing(ModuleConfigurationSetting::getId))
                .collect(Collectors.toList());
        // Seeds only while the counter is still zero: with stored ids 3, 5 and 7 the last sorted
        // element gives 7, so the next getNewId returns 8. Once nonzero, it is not updated here
        // even if higher ids are saved later.
        if (this.idGenerator.get() == 0 && !collect.isEmpty()) {
            this.idGenerator.set(collect.get(collect.size() - 1).getId());
        }
        return collect;
    }

    @Override
    public List<ModuleConfigurationSetting> findByConfigurationId(Long cfgId) {
        // Settings without a configuration are skipped rather than dereferenced; a null cfgId
        // matches nothing.
        return findAll().stream()
                .filter(o -> o.getCfg() != null && o.getCfg().getId().equals(cfgId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ModuleConfigurationSetting> findByConfigurationSimple(ModuleConfiguration cfg) {
        // Compares whole configuration objects with Objects.equals, so a null cfg selects the
        // settings that have no configuration.
        return findAll().stream()
                .filter(o -> Objects.equals(o.getCfg(), cfg))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<ModuleConfigurationSetting> findByConfigurationAndNameAll(ModuleConfiguration cfg, String name) {
        // findAny may return any one of the matches if several settings share the configuration
        // and name.
        return findAll().stream()
                .filter(o -> Objects.equals(o.getCfg(), cfg) && o.getDefaultSetting().getName().equals(name))
                .findAny();
    }

    @Override
    public List<ModuleConfigurationSetting> findByConfigurationSimple(Long cfgId, List<String> names) {
        // Each setting's name is checked with List.contains, so an empty names list yields an
        // empty result.
        return findAll().stream()
                .filter(o -> o.getCfg() != null && o.getCfg().getId().equals(cfgId) && names.contains(o.getDefaultSetting().getName()))
                .collect(Collectors.toList());
    }

    @Override
    public ModuleConfigurationSetting save(ModuleConfigurationSetting entity) {
        // Validation comes before the map is written, and the caller gets back the very object it
        // passed in.
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(this.map, entity.getId(), entity);
        return entity;
    }

    @Override
    public void delete(Long id) {
        // Unknown ids are ignored rather than reported.
        ModuleConfigurationSetting obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(ModuleConfigurationSetting entity) {
        // The removal date is stamped on the object before it leaves the map, so a caller still
        // holding it sees it as removed, and findAll would skip it if it were saved again.
        entity.setRemove(new Date());
        this.map.remove(entity.getId());
    }

    @Override
    public long getNewId() {
        // Atomic increment, so concurrent callers get distinct ids; an unseeded counter yields 1
        // first.
        return idGenerator.incrementAndGet();
    }
}
