/*
 * Declares the contract for module configuration storage. It covers entity lookups by id or id
 * list, a lifecycle of init, stop, clean and sync, and file operations on a configuration's work
 * directory: checking, downloading, uploading, removing, renaming and unzipping files. It extends
 * the processor-side extension tools interface.
 */
package ru.garmebex.core.service.cfg;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.ModuleConfigurationExtTools;

public interface ModuleConfigurationService extends ModuleConfigurationExtTools {
    /**
     * The value of each constant equals the method name in its suffix. These mirror the way the
     * settings service above builds cache keys, with a method-name string as the first key
     * element.
     */
    String CACHE_METHOD_NAME_getAllWork = "getAllWork";
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_findByModuleDefinition = "findByModuleDefinition";
    String CACHE_METHOD_NAME_findByContainer = "findByContainer";
    String CACHE_METHOD_NAME_findByApplication = "findByApplication";

    void init();

    void stop();

    List<ModuleConfiguration> getAllDAO();

    Optional<ModuleConfiguration> findOneDAO(Long id);

    List<ModuleConfiguration> findDAOAll(List<Long> ids);

    boolean isFileExist(IModuleConfigurationBean configuration, String fileName);

    File downloadFileInWorkDirectory(IModuleConfigurationBean configuration, String fileName) throws IOException;

    void uploadFileInWorkDirectory(IModuleConfigurationBean configuration, String fileName, String targetName, File file) throws IOException;

    boolean removeFileInWorkDirectory(IModuleConfigurationBean configuration, String fileName);

    boolean renameFileInWorkDirectory(IModuleConfigurationBean configuration, String fileName, String newName);

    /**
     * overwrite decides whether extracted files may replace existing ones. The boolean result
     * reports whether the operation succeeded.
     */
    boolean unzipFileInWorkDirectory(IModuleConfigurationBean configuration, String fileName, boolean overwrite);

    void clean();

    void sync();
}
