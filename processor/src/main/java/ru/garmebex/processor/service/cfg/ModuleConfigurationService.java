/*
 * Declares lookup, addressing, creation and changes for module configurations, each of which binds
 * a module definition to a container and an application. A name is unique within a container, so
 * copy picks a free name and findByPath can resolve "Main.Sub.cfg" to one configuration. Settings
 * come from the module at create and again when update brings a new module; remove and copy carry
 * along the execution contexts and other data that hang on the configuration. getAllWork and
 * isReady separate configurations that may run from those switched off, removed or without an
 * installed module.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;

/**
 * Module configurations: the core's storage plus default settings, paths, copies, moves and
 * cascading removes. Paths follow NameUtils.
 */
public interface ModuleConfigurationService {
    /**
     * Empty when no configuration has the id.
     */
    Optional<IModuleConfigurationBean> findOne(Long id);

    /**
     * Looks up by name within one container; the container plus the name identify a configuration.
     */
    Optional<IModuleConfigurationBean> findOne(IContainerBean container, String name);

    /**
     * Only the container's own configurations; findRecursive adds those of its descendants.
     */
    List<IModuleConfigurationBean> find(IContainerBean container);

    List<IModuleConfigurationBean> find(IApplicationBean application);

    /**
     * The configurations bound to the given module definition.
     */
    List<IModuleConfigurationBean> find(IModuleDefinitionBean moduleDefinition);

    /**
     * The configurations of the container and of all its descendants.
     */
    List<IModuleConfigurationBean> findRecursive(IContainerBean container);

    /**
     * The configuration at a path relative to root. A path whose container part is not found
     * there is read from the root containers. With a null root, a bare name finds the only
     * configuration of that name, if there is exactly one.
     */
    Optional<IModuleConfigurationBean> findByPath(String path, IContainerBean root);

    /**
     * The path of the configuration relative to root (absolute for a null root).
     */
    String genPath(IModuleConfigurationBean moduleConfiguration, IContainerBean root);

    /**
     * The enabled configurations that are not removed.
     */
    List<IModuleConfigurationBean> getAllWork();

    /**
     * Whether the configuration is enabled, not removed, in a ready container and has its module
     * installed.
     */
    boolean isReady(IModuleConfigurationBean moduleConfiguration);

    /**
     * The configuration's own working folder, which copy duplicates for the new configuration.
     */
    String getWorkDirectory(IModuleConfigurationBean moduleConfiguration);

    /**
     * Creates the configuration with the module's default settings; needCreateDefault also creates
     * the execution context "default".
     */
    IModuleConfigurationBean create(IContainerBean container, IApplicationBean application, IModuleDefinitionBean module,
                                    String name, String description, Long dataSavePeriod, Long bufferSize, Long threadBufferSize,
                                    Boolean generateSystemData, LoggerType loggerType, Boolean logErrors, Boolean enable,
                                    boolean needCreateDefault);

    /**
     * Saves the changes of a bean from getCopyForChange; a new module brings its settings.
     */
    IModuleConfigurationBean update(IModuleConfigurationBean moduleConfiguration);

    /**
     * Removes the configuration with its execution contexts, the context sources reading it, its
     * place in managed configuration lists and its stored commands, and publishes a
     * ModuleConfigurationRemoveEvent.
     */
    IModuleConfigurationBean remove(IModuleConfigurationBean moduleConfiguration);

    /**
     * Copies the configuration with its settings, variables, work directory and execution
     * contexts into the container, under the first free name among "name", "name-1", ...
     * References between its own execution contexts point to the copies.
     */
    IModuleConfigurationBean copy(IModuleConfigurationBean moduleConfiguration, IContainerBean container);

    IModuleConfigurationBean move(IModuleConfigurationBean moduleConfiguration, IContainerBean container);
}
