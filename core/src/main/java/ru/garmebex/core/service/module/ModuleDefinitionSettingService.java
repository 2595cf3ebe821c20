package ru.garmebex.core.service.module;

import java.util.Optional;

import ru.garmebex.core.dto.entity.module.ModuleDefinitionSetting;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.ext.ModuleDefinitionSettingExtTools;

/**
 * Сервис для работы с данными настроек модулей. Хранение, чтение настроек каждого из модулей.
 */
public interface ModuleDefinitionSettingService extends ModuleDefinitionSettingExtTools {

    /**
     * Method names used as cache keys for single settings and for per-module lists.
     */
    public static final String CACHE_METHOD_NAME_findOne = "findOne";

    public static final String CACHE_METHOD_NAME_find = "find";

    /**
     * Fills the settings cache. ModuleDefinitionServiceImpl calls it after its own module cache is
     * built.
     */
    public void init();

    /**
     * Поиск настроек по id
     */
    public Optional<ModuleDefinitionSetting> findOneDAO(Long id);

    /**
     * Обновить кеш настроек для модуля
     */
    public void updateCache(IModuleDefinitionBean moduleDefinition);

    /**
     * Удалить настройки для определения
     */
    public void removeFor(IModuleDefinitionBean moduleDefinition);

}
