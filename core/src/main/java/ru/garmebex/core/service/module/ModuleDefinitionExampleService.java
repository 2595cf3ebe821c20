/*
 * Contract for reading and maintaining the examples attached to a module definition: single
 * lookups by id, list lookups per module, a full rebuild through init, a cache refresh for one
 * module and removal of all examples of one module.
 */
package ru.garmebex.core.service.module;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.bean.module.ModuleDefinitionBean;
import ru.garmebex.core.dto.bean.module.example.ModuleDefinitionExampleBean;
import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExample;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

/**
 * Сервис для работы с примерами модулей
 */
public interface ModuleDefinitionExampleService {

    /**
     * These strings are passed to CacheUtils as the first part of every cache key, which keeps the
     * single-example entries apart from the per-module list entries in one map.
     */
    public static final String CACHE_METHOD_NAME_findOne = "findOne";
    public static final String CACHE_METHOD_NAME_find = "find";

    public void init();

    public boolean isReady(ModuleDefinitionExampleBean moduleDefinitionExample);

    /**
     * Поиск примера по id
     */
    public Optional<ModuleDefinitionExampleBean> findOne(Long id);

    /**
     * Поиск примера по id
     */
    public Optional<ModuleDefinitionExample> findOneDAO(Long id);

    /**
     * Поиск примеров для модуля
     */
    public List<ModuleDefinitionExampleBean> find(IModuleDefinitionBean moduleDefinition);

    public void updateCache(ModuleDefinitionBean moduleDefinition);

    public void removeFor(ModuleDefinitionBean moduleDefinition);

}
