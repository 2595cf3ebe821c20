/*
 * Creates, changes, removes and finds variables of module configurations for remote callers. Each
 * method validates its input with ValidateUtilsServiceImpl, resolves ids to beans through the
 * processor, and converts results with converterFacade. createOrChange follows its write with a
 * read by configuration and name. It therefore first settles which configuration the variable
 * belongs to: the stored variable's configuration when an id is given, the DTO's otherwise. remove
 * converts the variable before deleting it, so the result describes what was removed.
 */
package ru.garmebex.core.facade;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

/**
 * Resolves the ids in the incoming DTOs to processor beans, throwing NotFindException for a
 * missing object, and converts results back through converterFacade. Variables are stored by
 * configuration and name, and their type follows the class of the value.
 */
public class ModuleConfigurationVariableFacadeImpl implements ModuleConfigurationVariableFacade {
    private final Logger logger = LogManager.getLogger(this.getClass());

    private final ConverterFacade converterFacade;
    private final ValidateUtilsService validateUtilsService;
    /**
     * Source of the variable, configuration and container services; every method goes through it.
     */
    private final Processor processor;

    public ModuleConfigurationVariableFacadeImpl(ConverterFacade converterFacade, ValidateUtilsService validateUtilsService,
                                                 Processor processor) {
        this.converterFacade = converterFacade;
        this.validateUtilsService = validateUtilsService;
        this.processor = processor;
    }

    /**
     * Without an id the variable is looked up by name in the DTO's configuration and created when
     * missing. With an id the stored variable is changed; a different name in the DTO removes the
     * stored variable and stores the value under the new name, as a variable with a new id.
     */
    @Override
    public ModuleConfigurationVariableDTO createOrChange(ModuleConfigurationVariableDTO moduleConfigurationVariable) {
        ValidateUtilsServiceImpl.checkObject(moduleConfigurationVariable, "ModuleConfigurationVariableDTO");
        ValidateUtilsServiceImpl.checkString(moduleConfigurationVariable.getName(), "name");
        // A null value is refused here, which also keeps the later Map.of call from throwing
        // NullPointerException.
        ValidateUtilsServiceImpl.checkObject(moduleConfigurationVariable.getValue(), "value");
        IModuleConfigurationBean cfg;
        // The id selects the branch: with an id the DTO must pass the Exist group, without one the
        // New group.
        if (moduleConfigurationVariable.getId() != null) {
            validateUtilsService.checkObjectByValidator(moduleConfigurationVariable, Exist.class);
            IModuleConfigurationVariableBean variable = processor.getModuleConfigurationVariableService().findOne(moduleConfigurationVariable.getId())
                    .orElseThrow(() -> new NotFindException("ModuleConfigurationVariable"));
            // The configuration comes from the stored variable, so a configuration sent along with
            // an id is not read.
            cfg = processor.getModuleConfigurationService().findOne(variable.getCfgId())
                    .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
            // Example: a stored variable "a" sent back with name "b" and value 5 leaves the
            // configuration holding "b" = 5 and no "a".
            if (!Objects.equals(variable.getName(), moduleConfigurationVariable.getName())) {
                processor.getModuleConfigurationVariableService().remove(cfg, List.of(variable.getName()));
            }
        } else {
            // Without an id the DTO's configuration is mandatory, since nothing else says which
            // configuration to write to.
            validateUtilsService.checkObjectByValidator(moduleConfigurationVariable, New.class);
            ValidateUtilsServiceImpl.checkObject(moduleConfigurationVariable.getConfiguration(), "configuration");
            cfg = findConfiguration(moduleConfigurationVariable.getConfiguration());
        }
        // One call covers both creating and changing; the single-entry map is keyed by the DTO's
        // name.
        processor.getModuleConfigurationVariableService().createOrChange(cfg,
                Map.of(moduleConfigurationVariable.getName(), moduleConfigurationVariable.getValue()));
        // Read back by configuration and name rather than by id, because after a rename the
        // variable has a new id.
        return processor.getModuleConfigurationVariableService().findOne(cfg, moduleConfigurationVariable.getName())
                .map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("ModuleConfigurationVariable"));
    }

    @Override
    public ModuleConfigurationVariableDTO remove(ModuleConfigurationVariableDTO moduleConfigurationVariable) {
        ValidateUtilsServiceImpl.checkObject(moduleConfigurationVariable, "ModuleConfigurationVariableDTO");
        // The stored variable, not the DTO, decides which name and configuration are removed.
        IModuleConfigurationVariableBean variable = processor.getModuleConfigurationVariableService().findOne(moduleConfigurationVariable.getId())
                .orElseThrow(() -> new NotFindException("ModuleConfigurationVariable"));
        IModuleConfigurationBean cfg = processor.getModuleConfigurationService().findOne(variable.getCfgId())
                .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        // Converted before the removal, while the variable can still be read.
        ModuleConfigurationVariableDTO result = converterFacade.convert(variable);
        // remove takes a list of names; here it always holds exactly one.
        processor.getModuleConfigurationVariableService().remove(cfg, List.of(variable.getName()));
        return result;
    }

    @Override
    public ModuleConfigurationVariableDTO findOne(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        return processor.getModuleConfigurationVariableService().findOne(id).map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("ModuleConfigurationVariable"));
    }

    @Override
    public List<ModuleConfigurationVariableDTO> find(ModuleConfigurationDTO moduleConfiguration) {
        ValidateUtilsServiceImpl.checkObject(moduleConfiguration, "moduleConfiguration");
        // An unknown configuration throws from findConfiguration instead of yielding an empty
        // list.
        return processor.getModuleConfigurationVariableService().find(findConfiguration(moduleConfiguration)).stream()
                .map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public ModuleConfigurationVariableDTO find(ModuleConfigurationDTO moduleConfiguration, String varName) {
        ValidateUtilsServiceImpl.checkObject(moduleConfiguration, "moduleConfiguration");
        ValidateUtilsServiceImpl.checkString(varName, "varName");
        // A missing name is carried in the message: "port" gives "ModuleConfigurationVariable
        // port".
        return processor.getModuleConfigurationVariableService().findOne(findConfiguration(moduleConfiguration), varName)
                .map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException(String.format("ModuleConfigurationVariable %s", varName)));
    }

    /**
     * As in the configuration facade: an unknown variable gives "", and a root container that
     * cannot be found counts as no root.
     */
    @Override
    public String getPathName(ModuleConfigurationVariableDTO moduleConfigurationVariable, ContainerDTO rootContainer) {
        ValidateUtilsServiceImpl.checkObject(moduleConfigurationVariable, "moduleConfigurationVariable");
        // The root container is looked up only when the variable exists, inside the map step.
        return processor.getModuleConfigurationVariableService().findOne(moduleConfigurationVariable.getId())
                .map(v -> processor.getModuleConfigurationVariableService().genPath(v, rootContainer != null
                        ? processor.getContainerService().findOne(rootContainer.getId()).orElse(null) : null))
                .orElse("");
    }

    /**
     * A null root container means an absolute path; a non-null one must exist.
     */
    @Override
    public ModuleConfigurationVariableDTO findByPath(String fullPath, ContainerDTO rootContainer) {
        ValidateUtilsServiceImpl.checkString(fullPath, "fullPath");
        // The root is resolved before the path search, so a missing root fails with
        // NotFindException("Container") whatever the path is.
        IContainerBean root = rootContainer != null ? processor.getContainerService().findOne(rootContainer.getId())
                .orElseThrow(() -> new NotFindException("Container")) : null;
        return converterFacade.convert(processor.getModuleConfigurationVariableService().findByPath(fullPath, root)
                .orElseThrow(() -> new NotFindException(String.format("ModuleConfigurationVariable %s", fullPath))));
    }

    /**
     * Used by both find methods and by createOrChange without an id; only the DTO's id is read.
     */
    private IModuleConfigurationBean findConfiguration(ModuleConfigurationDTO moduleConfiguration) {
        return processor.getModuleConfigurationService().findOne(moduleConfiguration.getId())
                .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
    }
}
