/*
 * Reads and changes the settings of module configurations for remote callers. Each method
 * validates its arguments with ValidateUtilsServiceImpl, resolves ids or names to beans, and maps
 * results to DTOs with converterFacade. Settings of a configuration come from the processor.
 * Settings of a definition come from the two module-definition services instead. change is the
 * only write: it passes the new value through the processor and then reads the setting back by id.
 */
package ru.garmebex.core.facade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionSettingService;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.validation.Exist;

/**
 * Resolves the ids in the incoming DTOs to processor beans, throwing NotFindException for a
 * missing object, and converts results back through converterFacade. Settings are created and
 * removed only together with their configuration, so the only change is a new value.
 */
public class ModuleConfigurationSettingFacadeImpl implements ModuleConfigurationSettingFacade {
    private final Logger logger = LogManager.getLogger(this.getClass());

    private final ConverterFacade converterFacade;
    private final ModuleDefinitionService moduleDefinitionService;
    private final ModuleDefinitionSettingService moduleDefinitionSettingService;
    private final ValidateUtilsService validateUtilsService;
    /**
     * Source of the setting, configuration and container services, used by every method except
     * find by definition.
     */
    private final Processor processor;

    public ModuleConfigurationSettingFacadeImpl(ConverterFacade converterFacade, ModuleDefinitionService moduleDefinitionService,
                                                ModuleDefinitionSettingService moduleDefinitionSettingService,
                                                ValidateUtilsService validateUtilsService, Processor processor) {
        this.converterFacade = converterFacade;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionSettingService = moduleDefinitionSettingService;
        this.validateUtilsService = validateUtilsService;
        this.processor = processor;
    }

    /**
     * Only the value of the DTO is applied; it must already have the setting's type, otherwise
     * the setting service throws TypeException. The change is sent on to the running
     * configuration.
     */
    @Override
    public ModuleConfigurationSettingDTO change(ModuleConfigurationSettingDTO moduleConfigurationSetting) {
        // All three checks run before any lookup, so a DTO that fails them never reaches storage.
        ValidateUtilsServiceImpl.checkMainMin(moduleConfigurationSetting, "ModuleConfigurationSettingDTO");
        ValidateUtilsServiceImpl.checkId(moduleConfigurationSetting.getId());
        validateUtilsService.checkObjectByValidator(moduleConfigurationSetting, Exist.class);

        // The configuration comes from the stored setting's cfgId, so any configuration carried
        // inside the DTO is ignored.
        IModuleConfigurationSettingBean setting = processor.getModuleConfigurationSettingService().findOne(moduleConfigurationSetting.getId())
                .orElseThrow(() -> new NotFindException("ModuleConfigurationSetting"));
        IModuleConfigurationBean cfg = processor.getModuleConfigurationService().findOne(setting.getCfgId())
                .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        // A HashMap, because the value may be null and Map.of rejects null values.
        Map<String, Object> values = new HashMap<>();
        // The key is the stored setting's name; the DTO's name is never read.
        values.put(setting.getName(), moduleConfigurationSetting.getValue());
        processor.getModuleConfigurationSettingService().changeValues(cfg, values, true);
        // Reading back by id returns the value as the setting service stored it, rather than
        // echoing the DTO.
        return findOne(setting.getId());
    }

    @Override
    public ModuleConfigurationSettingDTO findOne(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        // An id that passes checkId but matches no setting throws
        // NotFindException("ModuleConfigurationSetting").
        return processor.getModuleConfigurationSettingService().findOne(id).map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("ModuleConfigurationSetting"));
    }

    @Override
    public List<ModuleConfigurationSettingDTO> find(ModuleConfigurationDTO moduleConfiguration) {
        ValidateUtilsServiceImpl.checkObject(moduleConfiguration, "moduleConfiguration");
        // findConfiguration throws before the settings are queried, so an unknown configuration is
        // an error rather than an empty list.
        return processor.getModuleConfigurationSettingService().find(findConfiguration(moduleConfiguration)).stream()
                .map(converterFacade::convert).collect(Collectors.toList());
    }

    /**
     * The definition's settings, each presented as a configuration setting that does not exist
     * yet (no id, no configuration).
     */
    @Override
    public List<ModuleConfigurationSettingDTO> find(ModuleDefinitionDTO moduleDefinition) {
        ValidateUtilsServiceImpl.checkObject(moduleDefinition, "moduleDefinition");
        // Only the definition's name is read from the DTO; an unknown name throws
        // NotFindException("ModuleDefinition") before any setting is read.
        return moduleDefinitionSettingService.find(moduleDefinitionService.findOne(moduleDefinition.getName())
                        .orElseThrow(() -> new NotFindException("ModuleDefinition"))).stream()
                .map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public ModuleConfigurationSettingDTO find(ModuleConfigurationDTO moduleConfiguration, String settingName) {
        ValidateUtilsServiceImpl.checkObject(moduleConfiguration, "moduleConfiguration");
        ValidateUtilsServiceImpl.checkString(settingName, "settingName");
        // The lookup is by configuration and name, and the message carries the name: a missing
        // "timeout" gives "ModuleConfigurationSetting timeout".
        return processor.getModuleConfigurationSettingService().findOne(findConfiguration(moduleConfiguration), settingName)
                .map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException(String.format("ModuleConfigurationSetting %s", settingName)));
    }

    /**
     * As in the configuration facade: an unknown setting gives "", and a root container that
     * cannot be found counts as no root.
     */
    @Override
    public String getPathName(ModuleConfigurationSettingDTO moduleConfigurationSetting, ContainerDTO rootContainer) {
        ValidateUtilsServiceImpl.checkObject(moduleConfigurationSetting, "moduleConfigurationSetting");
        // A missing setting is not an error here: the empty Optional falls through to orElse("")
        // and genPath is never called.
        return processor.getModuleConfigurationSettingService().findOne(moduleConfigurationSetting.getId())
                .map(s -> processor.getModuleConfigurationSettingService().genPath(s, rootContainer != null
                        ? processor.getContainerService().findOne(rootContainer.getId()).orElse(null) : null))
                .orElse("");
    }

    /**
     * A null root container means an absolute path; a non-null one must exist.
     */
    @Override
    public ModuleConfigurationSettingDTO findByPath(String fullPath, ContainerDTO rootContainer) {
        ValidateUtilsServiceImpl.checkString(fullPath, "fullPath");
        // The root is resolved before the path search, so a missing root container fails with
        // NotFindException("Container") whatever the path is.
        IContainerBean root = rootContainer != null ? processor.getContainerService().findOne(rootContainer.getId())
                .orElseThrow(() -> new NotFindException("Container")) : null;
        return converterFacade.convert(processor.getModuleConfigurationSettingService().findByPath(fullPath, root)
                .orElseThrow(() -> new NotFindException(String.format("ModuleConfigurationSetting %s", fullPath))));
    }

    /**
     * Shared by both find methods that take a configuration; only the DTO's id is read.
     */
    private IModuleConfigurationBean findConfiguration(ModuleConfigurationDTO moduleConfiguration) {
        return processor.getModuleConfigurationService().findOne(moduleConfiguration.getId())
                .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
    }
}
