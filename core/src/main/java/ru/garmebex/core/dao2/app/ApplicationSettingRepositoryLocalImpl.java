/*
 * Holds ApplicationSetting records only in a concurrent map keyed by id, so the data lasts only as
 * long as this instance. save validates before putting the entity in the map. delete drops the
 * entry directly and sets no remove date, and both list queries return fresh lists ordered by id.
 */
package ru.garmebex.core.dao2.app;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.app.ApplicationSetting;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;

public class ApplicationSettingRepositoryLocalImpl implements ApplicationSettingRepositoryLocal {

    private final ValidateUtilsService validateUtilsService;

    private final Map<Long, ApplicationSetting> map;

    public ApplicationSettingRepositoryLocalImpl(ValidateUtilsService validateUtilsService) {
        this.validateUtilsService = validateUtilsService;

        this.map = new ConcurrentHashMap<>();
    }

    @Override
    public ApplicationSetting findOne(Long id) {
        return map.get(id);
    }

    @Override
    public List<ApplicationSetting> findAll() {
        return map.values().stream().sorted(Comparator.comparing(ApplicationSetting::getId)).collect(Collectors.toList());
    }

    @Override
    public List<ApplicationSetting> findByApplicationId(Long applicationId) {
        // Checks every entry, ignoring settings without an application; the result is empty when
        // nothing matches.
        return map.values().stream().filter(c -> c.getApplication() != null && c.getApplication().getId().equals(applicationId)).sorted(Comparator.comparing(ApplicationSetting::getId)).collect(Collectors.toList());
    }

    @Override
    public ApplicationSetting save(ApplicationSetting entity) {
        // If either check throws, nothing is stored.
        ValidateUtilsServiceImpl.checkMainMin(entity, "entity");
        validateUtilsService.checkObjectByValidator(entity);
        PropertyUtil.saveInMap(map, entity.getId(), entity);
        return entity;
    }

    @Override
    public void delete(Long id) {
        ApplicationSetting obj = findOne(id);
        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(ApplicationSetting entity) {
        // Removal goes by id, so a different object sharing that id is removed too; an unknown id
        // has no effect.
        map.remove(entity.getId());
    }
}
