package ru.garmebex.core.facade;

import java.io.IOException;
import java.util.List;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.FileDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;

/**
 * Facade over module configurations for remote callers. Methods take and return DTOs, identify
 * objects by their ids, and move working-directory files as numeric file ids rather than File
 * objects.
 */
public interface ModuleConfigurationFacade {

    /**
     * Создать ModuleConfiguration
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @return ModuleConfigurationDTO
     */
    ModuleConfigurationDTO create(ModuleConfigurationDTO moduleConfigurationDTO);

    /**
     * Изменить ModuleConfiguration
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @return ModuleConfigurationDTO
     */
    ModuleConfigurationDTO update(ModuleConfigurationDTO moduleConfigurationDTO);
    /**
     * Переместить модуль конфигурации в другой контейнер
     *
     * @param moduleConfigurationDTO ModuleConfigurationDTO
     * @param containerDTO           ContainerDTO New
     * @return ModuleConfigurationDTO
     */
    ModuleConfigurationDTO move(ModuleConfigurationDTO moduleConfigurationDTO, ContainerDTO containerDTO);
    /**
     * Удалить
     * @param moduleConfigurationDTO
     * @return
     */
    ModuleConfigurationDTO delete(ModuleConfigurationDTO moduleConfigurationDTO);

    /**
     * Поиск
     * @param container
     * @return
     */
    List<ModuleConfigurationDTO> find(ContainerDTO container);

    /**
     * Поиск
     * @param applicationDTO
     * @return
     */
    List<ModuleConfigurationDTO> find(ApplicationDTO applicationDTO);

    /**
     * Finds a configuration by id. The implementation here throws NotFindException instead of
     * returning null when there is no match.
     */
    ModuleConfigurationDTO find(Long id);

    /**
     * Поиск
     * @param container
     * @param name
     * @return
     */
    ModuleConfigurationDTO find(ContainerDTO container, String name);

    /**
     * Путь к ModuleConfiguration
     * @param moduleConfigurationDTO ModuleConfigurationDTO
     * @param rootContainer ContainerDTO
     * @return String
     */
    String getPathName(ModuleConfigurationDTO moduleConfigurationDTO, ContainerDTO rootContainer);

    /**
     * Найти ModuleConfiguration по пути, если не найден выбросить исключение
     *
     * @param rootContainer ContainerDTO
     * @param name          String
     * @return ModuleConfiguration
     */
    ModuleConfigurationDTO findByPath(ContainerDTO rootContainer, String name);

    /**
     * Список файлов в рабочем пространстве
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @param folder - folder
     * @return List<String>
     */
    List<String> getFileNamesInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String folder) throws IOException;

    /**
     * Lists the direct entries of a folder in the working directory; a null folder means the
     * working directory itself. The implementation here sorts the entries by name and returns an
     * empty list when the folder is missing, unreadable, not a directory or outside the working
     * directory.
     */
    List<FileDTO> dirFolder(ModuleConfigurationDTO moduleConfigurationDTO, String folder);

    /**
     * файл из рабочего пространства
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @param path - путь (имя или путь по папкам)
     * @return boolean
     */
    boolean isFileExist(ModuleConfigurationDTO moduleConfigurationDTO, String path);

    /**
     * Файл из рабочего пространства
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @param path - путь (имя или путь по папкам)
     * @return long - id файла
     */
    long downloadFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path) throws IOException;

    /**
     * Загрузка файла в рабочее пространство службы
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @param path - путь, например /model/model_name/old.xml
     * @param name - имя файла
     * @param fileId - id файла
     */
    void uploadFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path, String name, long fileId) throws IOException;

    /**
     * Удалить файл из рабочего пространства
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @param path - путь (имя или путь по папкам)
     * @return boolean
     */
    boolean removeFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path);

    /**
     * Переименовать файл в рабочем пространстве
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @param path - путь
     * @param pathNew - новый
     * @return boolean
     */
    boolean renameFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path, String pathNew);

    /**
     * Разворачиваем файл в рабочем пространстве
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @param path - путь
     * @param overwrite - перезаписывать
     * @return boolean
     */
    boolean unzipFileInWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String path, boolean overwrite);

    /**
     * Копировать ModuleConfiguration
     * @param moduleConfigurationDTO - ModuleConfigurationDTO
     * @param containerDTO - в какой контейнер
     * @return ModuleConfigurationDTO
     */
    ModuleConfigurationDTO copy(ModuleConfigurationDTO moduleConfigurationDTO, ContainerDTO containerDTO);

    /**
     * Путь к файлам ModuleConfiguration
     * @param moduleConfigurationDTO
     * @param folder
     * @return
     */
    String getWorkDirectory(ModuleConfigurationDTO moduleConfigurationDTO, String folder);
}
