package ru.garmebex.core.service.module;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;

/**
 * Сервис для работы с данными модулей. Импорт, удаление, поиск и другое.
 */
public interface ModuleDefinitionService extends ModuleDefinitionExtTools {

    /**
     * File extension of module packages, without the dot.
     */
    public static final String MODULE_EXTENSION = "smcm";

    /**
     * Method names used as cache keys. findOne entries are keyed by module name.
     */
    public static final String CACHE_METHOD_NAME_findAll = "findAll";
    public static final String CACHE_METHOD_NAME_findOne = "findOne";

    /**
     * Rebuilds the module cache, then the example, setting and type caches.
     */
    public void init();

    /**
     * Publishes a change event for each module the repository reports as changed, then clears that
     * list.
     */
    public void initSettings();

    /**
     * Stops the underlying repository.
     */
    public void stop();

    /**
     * Загрузить все модули из БД
     */
    public List<ModuleDefinition> findAllDAO();

    /**
     * Найти модуль БД
     */
    public Optional<ModuleDefinition> findOneDAO(String uuid);

    /**
     * Проверка модуля для импорта
     */
    public String checkForImport(File file) throws Exception;

    /**
     * Загружает модуль из файла и возвращает данные модуля
     */
    public IModuleDefinitionBean load(String name, File file, boolean force) throws IOException;

    /**
     * Удалить определение модуля
     */
    public void remove(IModuleDefinitionBean moduleDefinition);

    /**
     * Возращает список модулей которые нужны для данного модуля (moduleDefinition)
     */
    public List<IModuleDefinitionBean> findRequiredModules(IModuleDefinitionBean moduleDefinition);

    /**
     * Возвращает данные файла модуля
     */
    public Optional<byte[]> getData(IModuleDefinitionBean moduleDefinition);

    /**
     * Перехват старта события обновления модуля
     */
    public void handleModuleDefinitionChangeStart(ModuleDefinitionChangeStartEvent moduleDefinitionChangeStartEvent);

}
