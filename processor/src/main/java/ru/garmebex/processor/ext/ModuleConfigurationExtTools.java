/*
 * Engine-facing storage of module configurations: create, update through a change copy, remove,
 * lookups by container, module and application, and access to the work directory. Since it neither
 * creates default settings nor cascades removes, settings are brought in line through
 * ModuleConfigurationSettingExtTools.syncSettings, and the items that depend on a configuration
 * are removed through their own storages.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;

/**
 * The core's storage of module configurations. It neither creates default settings nor cascades
 * removes.
 */
public interface ModuleConfigurationExtTools {
    /**
     * Empty when no configuration has the id.
     */
    Optional<IModuleConfigurationBean> findOne(Long id);

    /**
     * Copies an existing folder into the configuration's work directory.
     */
    void initWorkDirectoryFromPath(IModuleConfigurationBean moduleConfiguration, String path);

    IModuleConfigurationBean create(IContainerBean container, IApplicationBean application, IModuleDefinitionBean module,
                                    String name, String description, Long dataSavePeriod, Long bufferSize, Long threadBufferSize,
                                    Boolean generateSystemData, LoggerType loggerType, Boolean logErrors, Boolean enable,
                                    boolean needCreateDefault);

    /**
     * Saves the changes of a bean from getCopyForChange. The flags tell: [0] enable, module,
     * container or application changed; [1] the module changed; [2] a module value was resolved.
     */
    Map.Entry<IModuleConfigurationBean, List<Boolean>> update(IModuleConfigurationBean moduleConfiguration);

    /**
     * Leaves the configuration's commands in place; CommandExtTools.deleteFor queues their
     * deletion.
     */
    IModuleConfigurationBean remove(IModuleConfigurationBean moduleConfiguration);

    /**
     * All configurations, removed ones included.
     */
    List<IModuleConfigurationBean> getAll();

    /**
     * The enabled configurations that are not removed.
     */
    List<IModuleConfigurationBean> getAllWork();

    List<IModuleConfigurationBean> find(IContainerBean container);

    /**
     * Every configuration built on the module definition.
     */
    List<IModuleConfigurationBean> find(IModuleDefinitionBean moduleDefinition);

    List<IModuleConfigurationBean> find(IApplicationBean application);

    /**
     * The path of the folder, as text, that initWorkDirectoryFromPath copies into.
     */
    String getWorkDirectory(IModuleConfigurationBean moduleConfiguration);

    /**
     * Marks the configuration for the next save to storage.
     */
    void markChanged(IModuleConfigurationBean moduleConfiguration);
}
