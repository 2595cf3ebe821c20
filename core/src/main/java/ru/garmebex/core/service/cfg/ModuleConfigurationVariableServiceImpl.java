/*
 * Stores named variables per configuration and queues the configuration for sync after writes.
 * createOrChange upserts: one query loads the existing variables named by the map keys, changed
 * values are saved with a fresh version date, and missing names are created with a new id. remove
 * deletes records outright rather than stamping a remove date. Both writes call markChanged after
 * any non-empty request, even if no variable changed. Reads pass through to the repository:
 * findOneDAO returns whatever it finds, and find and getAll wrap the entities into beans.
 */
package ru.garmebex.core.service.cfg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.cfg.ModuleConfigurationVariableRepositoryLocal;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationVariableBean;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;

public class ModuleConfigurationVariableServiceImpl implements ModuleConfigurationVariableService {

    private final Logger logger = LogManager.getLogger(getClass());
    
    private final ModuleConfigurationVariableRepositoryLocal moduleConfigurationVariableRepository;
    private final ModuleConfigurationService moduleConfigurationService;

    public ModuleConfigurationVariableServiceImpl(ModuleConfigurationVariableRepositoryLocal moduleConfigurationVariableRepository, ModuleConfigurationService moduleConfigurationService) {
        this.moduleConfigurationVariableRepository = moduleConfigurationVariableRepository;
        this.moduleConfigurationService = moduleConfigurationService;
    }

    @Override
    public void init() {
        getAllDAO();
    }

    @Override
    public List<ModuleConfigurationVariable> getAllDAO() {
        return moduleConfigurationVariableRepository.findAll();
    }

    public void createOrChange(IModuleConfigurationBean cfg, Map<String, Object> keyValuePair) {
        logger.debug("start createOrChange");
        ValidateUtilsServiceImpl.checkMainMin(cfg, "cfg");
        // A null or empty map returns before markChanged, so the configuration is not queued.
        if (keyValuePair == null || keyValuePair.isEmpty()) {
            return;
        }
        final long begin = System.currentTimeMillis();
        // One query for all requested names; the loop below matches entries against this list.
        List<ModuleConfigurationVariable> moduleConfigurationVariables = moduleConfigurationVariableRepository.findByConfigurationIdAndNames(cfg.getId(), new ArrayList<>(keyValuePair.keySet()));
        for (Map.Entry<String, Object> entry : keyValuePair.entrySet()) {
            // Matched by exact name; with several records of one name, findAny picks one.
            moduleConfigurationVariables.stream().filter(mcv -> mcv.getName().equals(entry.getKey())).findAny().ifPresentOrElse(v -> {
                // Unchanged values are not saved and keep their existing version date.
                if (v.getValue().equals(entry.getValue())) {
                    return;
                }
                v.setValueObject(entry.getValue());
                // The version date is reset to now only when the value actually changes.
                v.setVersion(new Date());
                // The saved entity returned by the repository replaces the local reference.
                v = moduleConfigurationVariableRepository.save(v);
                ModuleConfigurationVariableBean resultTmp = build(v);
            }, () -> {
                // A name with no stored variable is created; Optional.get throws if the
                // configuration id is not found.
                ModuleConfiguration moduleConfiguration = moduleConfigurationService.findOneDAO(cfg.getId()).get();
                // The id comes from the repository before saving, and the value is filled in by
                // setValueObject instead of the constructor.
                ModuleConfigurationVariable v = new ModuleConfigurationVariable(moduleConfigurationVariableRepository.getNewId(), moduleConfiguration, entry.getKey(), null, null, null, null);
                v.setValueObject(entry.getValue());
                v = moduleConfigurationVariableRepository.save(v);
                ModuleConfigurationVariableBean resultTmp = build(v);
            });
        }
        // Variables are stored inside their configuration's record, so the configuration is
        // queued for the next sync.
        moduleConfigurationService.markChanged(cfg);
        logger.debug("stop createOrChange");
    }

    /**
     * The names collection must pass checkCollection. Matching records are deleted outright, names
     * with no record are ignored, and markChanged runs even when nothing was deleted.
     */
    public void remove(IModuleConfigurationBean cfg, List<String> names) {
        logger.debug("start remove");
        ValidateUtilsServiceImpl.checkMainMin(cfg, "cfg");
        ValidateUtilsServiceImpl.checkCollection(names, "names");
        final long begin = System.currentTimeMillis();

        List<ModuleConfigurationVariable> moduleConfigurationVariables = moduleConfigurationVariableRepository.findByConfigurationIdAndNames(cfg.getId(), names);
        for (String name : names) {
            moduleConfigurationVariables.stream().filter(mcv -> mcv.getName().equals(name)).findAny().ifPresent(mcv -> {
                moduleConfigurationVariableRepository.delete(mcv);
            });
        }
        moduleConfigurationService.markChanged(cfg);
        logger.debug("stop remove");
    }

    private ModuleConfigurationVariableBean build(ModuleConfigurationVariable moduleConfigurationVariable) {
        return new ModuleConfigurationVariableBean(moduleConfigurationVariable);
    }

    public List<IModuleConfigurationVariableBean> find(IModuleConfigurationBean cfg) {
        ValidateUtilsServiceImpl.checkMainMin(cfg, "cfg");
        return findDAO(cfg.getId()).stream().map(this::build).collect(Collectors.toList());
    }

    @Override
    public List<ModuleConfigurationVariable> findDAO(Long moduleConfigurationId) {
        ValidateUtilsServiceImpl.checkId(moduleConfigurationId);
        return moduleConfigurationVariableRepository.findByConfigurationId(moduleConfigurationId);
    }

    public List<IModuleConfigurationVariableBean> getAll() {
        return getAllDAO().stream().map(this::build).collect(Collectors.toList());
    }

    public Optional<IModuleConfigurationVariableBean> findOne(Long id) {
        return findOneDAO(id).map(this::build);
    }

    @Override
    public Optional<ModuleConfigurationVariable> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        ModuleConfigurationVariable moduleConfigurationVariable = moduleConfigurationVariableRepository.findOne(id);
        return Optional.ofNullable(moduleConfigurationVariable);
    }
}
