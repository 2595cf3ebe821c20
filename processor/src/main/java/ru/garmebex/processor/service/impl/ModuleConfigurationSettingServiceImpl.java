/*
 * Gives access to a module configuration's settings. Id and per-configuration lookups and value
 * changes go straight to the setting storage tools. findByPath resolves the configuration part
 * through the processor's module configuration service and then looks for the setting name inside
 * it. genPath builds the matching path from the configuration's path and the setting name.
 */
package ru.garmebex.processor.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;

/**
 * Configuration settings over the core's storage. The core's beans are passed through unchanged.
 */
public class ModuleConfigurationSettingServiceImpl implements ModuleConfigurationSettingService {

    private final Processor processor;
    private final ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools;

    public ModuleConfigurationSettingServiceImpl(Processor processor, ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools) {
        this.processor = processor;
        this.moduleConfigurationSettingExtTools = moduleConfigurationSettingExtTools;
    }

    @Override
    public Optional<IModuleConfigurationSettingBean> findOne(Long id) {
        return moduleConfigurationSettingExtTools.findOne(id);
    }

    @Override
    public Optional<IModuleConfigurationSettingBean> findOne(IModuleConfigurationBean moduleConfiguration, String name) {
        // Returns the first setting of the configuration whose name matches.
        return find(moduleConfiguration).stream().filter(s -> Objects.equals(s.getName(), name)).findFirst();
    }

    @Override
    public List<IModuleConfigurationSettingBean> find(IModuleConfigurationBean moduleConfiguration) {
        return moduleConfigurationSettingExtTools.find(moduleConfiguration);
    }

    @Override
    public Optional<IModuleConfigurationSettingBean> findByPath(String path, IContainerBean root) {
        List<String> names = NameUtils.getNames(path);
        // Exactly two names are required: a configuration path and a setting name. Any other count
        // gives empty.
        if (names.size() != 2) {
            return Optional.empty();
        }
        return processor.getModuleConfigurationService().findByPath(names.get(0), root).flatMap(cfg -> findOne(cfg, names.get(1)));
    }

    @Override
    public String genPath(IModuleConfigurationSettingBean setting, IContainerBean root) {
        // If the setting's configuration is not found, the configuration path is an empty string.
        String configurationPath = processor.getModuleConfigurationService().findOne(setting.getCfgId())
                .map(cfg -> processor.getModuleConfigurationService().genPath(cfg, root)).orElse("");
        return NameUtils.joinNames(configurationPath, setting.getName());
    }

    @Override
    public boolean changeValues(IModuleConfigurationBean moduleConfiguration, Map<String, Object> values, boolean sentUpdateConfiguration) {
        // The flag is passed to the storage tools as it is; copyAll passes false when carrying
        // settings over to a copy.
        return moduleConfigurationSettingExtTools.changeValues(moduleConfiguration, values, sentUpdateConfiguration);
    }
}
