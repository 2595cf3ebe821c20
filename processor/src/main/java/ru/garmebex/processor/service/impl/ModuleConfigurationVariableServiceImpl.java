/*
 * Gives access to a module configuration's variables. Lookups, creating or changing values, and
 * removal by name go to the variable storage tools. findByPath resolves the configuration part
 * through the processor's module configuration service and then looks for the variable name inside
 * it. genPath builds the matching path from the configuration's path and the variable's name.
 */
package ru.garmebex.processor.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.ext.ModuleConfigurationVariableExtTools;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;

/**
 * Configuration variables over the core's storage. The core's beans are passed through unchanged.
 */
public class ModuleConfigurationVariableServiceImpl implements ModuleConfigurationVariableService {

    private final Processor processor;
    private final ModuleConfigurationVariableExtTools moduleConfigurationVariableExtTools;

    public ModuleConfigurationVariableServiceImpl(Processor processor, ModuleConfigurationVariableExtTools moduleConfigurationVariableExtTools) {
        this.processor = processor;
        this.moduleConfigurationVariableExtTools = moduleConfigurationVariableExtTools;
    }

    @Override
    public Optional<IModuleConfigurationVariableBean> findOne(Long id) {
        return moduleConfigurationVariableExtTools.findOne(id);
    }

    @Override
    public Optional<IModuleConfigurationVariableBean> findOne(IModuleConfigurationBean moduleConfiguration, String name) {
        // Returns the first variable of the configuration whose name matches, using
        // Objects.equals.
        return find(moduleConfiguration).stream().filter(v -> Objects.equals(v.getName(), name)).findFirst();
    }

    @Override
    public List<IModuleConfigurationVariableBean> find(IModuleConfigurationBean moduleConfiguration) {
        return moduleConfigurationVariableExtTools.find(moduleConfiguration);
    }

    @Override
    public Optional<IModuleConfigurationVariableBean> findByPath(String path, IContainerBean root) {
        List<String> names = NameUtils.getNames(path);
        // Exactly two names are required: a configuration path and a variable name. Paths with one
        // name or more than two give empty.
        if (names.size() != 2) {
            return Optional.empty();
        }
        return processor.getModuleConfigurationService().findByPath(names.get(0), root).flatMap(cfg -> findOne(cfg, names.get(1)));
    }

    @Override
    public String genPath(IModuleConfigurationVariableBean variable, IContainerBean root) {
        // If the variable's configuration is not found, the configuration path is an empty string.
        String configurationPath = processor.getModuleConfigurationService().findOne(variable.getCfgId())
                .map(cfg -> processor.getModuleConfigurationService().genPath(cfg, root)).orElse("");
        return NameUtils.joinNames(configurationPath, variable.getName());
    }

    @Override
    public void createOrChange(IModuleConfigurationBean moduleConfiguration, Map<String, Object> values) {
        // The values map goes from variable name to value. copyAll fills it with the source's
        // non-null variables when copying a configuration.
        moduleConfigurationVariableExtTools.createOrChange(moduleConfiguration, values);
    }

    @Override
    public void remove(IModuleConfigurationBean moduleConfiguration, List<String> names) {
        // Removes the named variables of the given configuration through the storage tools.
        moduleConfigurationVariableExtTools.remove(moduleConfiguration, names);
    }
}
