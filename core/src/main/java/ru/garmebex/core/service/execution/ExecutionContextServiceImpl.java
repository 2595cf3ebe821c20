/*
 * Manages execution contexts stored in a repository: it validates and creates them, writes bean
 * changes back to entities, soft-deletes them and answers lookups, always returning beans built
 * from entities. Setup has two phases: the constructor takes the repository and services, then
 * init(ApplicationService, Processor) must run before init(), create or update, because those use
 * applicationService and processor. The no-arg init() loads containers and configurations into the
 * repository, disables enabled system-triggered contexts whose configuration has an application,
 * and then calls applicationService.initEnd(). Removal only stamps a remove date and renames the
 * context, and findOneDAO treats removed entries as absent.
 */
package ru.garmebex.core.service.execution;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.execution.ExecutionContextRepositoryLocal;
import ru.garmebex.core.dto.bean.executions.ExecutionContextBean;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.ContainerService;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionTypeService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.exceptions.ArgumentException;

public class ExecutionContextServiceImpl implements ExecutionContextService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ExecutionContextRepositoryLocal executionContextRepository;
    private final ModuleConfigurationService moduleConfigurationService;
    private final ContainerService containerService;
    private final ModuleDefinitionService moduleDefinitionService;
    private final ModuleDefinitionTypeService moduleDefinitionTypeService;
    /**
     * Set only by init(ApplicationService, Processor), not by the constructor, so it stays null
     * until then and init(), create and update would throw NullPointerException if called first.
     */
    private ApplicationService applicationService;
    private Processor processor;

    public ExecutionContextServiceImpl(ExecutionContextRepositoryLocal executionContextRepository, ModuleConfigurationService moduleConfigurationService, ContainerService containerService, ModuleDefinitionService moduleDefinitionService, ModuleDefinitionTypeService moduleDefinitionTypeService) {
        this.executionContextRepository = executionContextRepository;
        this.moduleConfigurationService = moduleConfigurationService;
        this.containerService = containerService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
    }

    /**
     * Must be called before the no-arg init(), which ends by calling applicationService.initEnd().
     */
    public void init(ApplicationService applicationService, Processor processor) {
        this.applicationService = applicationService;
        this.processor = processor;
    }

    @Override
    public void init() {
        // The repository gets id-to-container and id-to-configuration maps; Collectors.toMap
        // throws IllegalStateException if two entries share an id.
        executionContextRepository.init(containerService.getAllDAO().stream().collect(Collectors.toMap(Container::getId, c -> c)),
                moduleConfigurationService.getAllDAO().stream().collect(Collectors.toMap(ModuleConfiguration::getId, c -> c)));
        List<ExecutionContext> all = getAllDAO();
        // Only contexts that are enabled, have a configuration with an application and use the
        // SYSTEM trigger are disabled, each saved on its own; all others keep their state.
        all.stream().filter(ec -> ec.getEnable() && ec.getConfiguration().getApplication() != null && ec.getTriggerType() == TriggerType.SYSTEM)
                .forEach(ec -> {
                    ec.setEnable(false);
                    executionContextRepository.save(ec);
                });
        // Signalled last, after the repository is loaded and the system contexts are disabled.
        applicationService.initEnd();
    }

    @Override
    public void stop() {
        executionContextRepository.stop();
    }

    private ExecutionContextBean build(ExecutionContext executionContext) {
        return new ExecutionContextBean(executionContext);
    }

    @Override
    public List<ExecutionContext> getAllDAO() {
        return executionContextRepository.findAll();
    }

    @Override
    public List<IExecutionContextBean> getAll() {
        return getAllDAO().stream().map(this::build).collect(Collectors.toList());
    }

    @Override
    public IExecutionContextBean create(IModuleConfigurationBean configuration, String name, String type, List<IExecutionContextBean> executionContextList,
                                        List<IModuleConfigurationBean> managedConfigurationList, List<IExecutionContextBean> nextExecutionContextList,
                                        Integer maxWorkInterval, TriggerType triggerType, Integer systemTriggerInterval, LoggerType loggerType, Boolean enable) {
        return createPrv(configuration, name, type, executionContextList, managedConfigurationList, nextExecutionContextList, maxWorkInterval,
                triggerType, systemTriggerInterval, loggerType, enable);
    }

    private IExecutionContextBean createPrv(IModuleConfigurationBean configuration, String name, String type, List<IExecutionContextBean> executionContextList,
                                            List<IModuleConfigurationBean> managedConfigurationList, List<IExecutionContextBean> nextExecutionContextList,
                                            Integer maxWorkInterval, TriggerType triggerType, Integer systemTriggerInterval, LoggerType loggerType, Boolean enable) {
        logger.debug("start create");

        // checks
        ValidateUtilsServiceImpl.checkMainMin(configuration, "configuration");
        ValidateUtilsServiceImpl.checkString(name, "name");
        // Names must be unique within one configuration; the lookup goes through the processor's
        // execution context service and compares names exactly.
        if (processor.getExecutionContextService().find(configuration).stream().anyMatch(s -> Objects.equals(s.getName(), name))) {
            throw new ArgumentException("name already exist");
        }

        // creating
        ExecutionContext executionContext = new ExecutionContext(
                executionContextRepository.getNewId(), (ModuleConfiguration) moduleConfigurationService.findOneDAO(configuration.getId()).get(), name,
                Optional.ofNullable(getTypeOrAny(configuration, type)).map(IModuleDefinitionTypeBean::getType).orElseThrow(() -> new ArgumentException("type")),
                executionContextList != null ? executionContextList.stream().flatMap(e -> findOneDAO(e.getId()).stream()).collect(Collectors.toList()) : null,
                managedConfigurationList != null ? managedConfigurationList.stream().flatMap(c -> moduleConfigurationService.findOneDAO(c.getId())
                        .stream()).collect(Collectors.toList()) : null,
                nextExecutionContextList != null ? nextExecutionContextList.stream().flatMap(e -> findOneDAO(e.getId()).stream()).collect(Collectors.toList()) : null,
                        maxWorkInterval, triggerType, systemTriggerInterval, loggerType, enable
        );
        // The entity above takes its id from getNewId and resolves its type through getTypeOrAny,
        // throwing ArgumentException("type") when no type resolves. Each id list is resolved
        // through findOneDAO, so unknown or removed ids are dropped without error, and a null list
        // stays null. The saved instance returned by the repository is what gets wrapped in the
        // bean.
        executionContext = executionContextRepository.save(executionContext);
        IExecutionContextBean result = build(executionContext);

        logger.debug("stop create");
        return result;
    }

    @Override
    public IExecutionContextBean update(IExecutionContextBean executionContext, boolean checkLists) {
        logger.debug("start save");

        // checks
        ValidateUtilsServiceImpl.checkMainMin(executionContext, "executionContext");

        // The name check runs only for ExecutionContextBean input and reads name and configuration
        // through getCachedData, with the current getter values passed as the second argument.
        if (executionContext instanceof ExecutionContextBean) {
            String name = (String) ((ExecutionContextBean) executionContext).getCachedData("name", executionContext.getName());
            Long cfgId = (Long) ((ExecutionContextBean) executionContext).getCachedData("configuration", executionContext.getConfigurationId());
            // An update without a configuration id is rejected before anything is saved.
            if (cfgId == null) {
                throw new ArgumentException("configuration");
            }
            // The context itself is excluded by equals, so keeping its own name passes; if the
            // configuration is not found, no duplicate check happens.
            if (processor.getModuleConfigurationService()
                    .findOne(cfgId)
                    .map(c -> processor.getExecutionContextService().find(c))
                    .filter(l -> l.stream().anyMatch(s -> !Objects.equals(s, executionContext) && Objects.equals(s.getName(), name)))
                    .isPresent()) {
                throw new ArgumentException("name already exist");
            }
        }

        // change
        IExecutionContextBean result = findOneDAO(executionContext.getId()).map(c -> {
            IExecutionContextBean resultTmp = build(c);
            // The cast means any input that is not an ExecutionContextBean throws
            // ClassCastException here. saveChanges receives the entity, a save callback and a
            // key/value converter.
            resultTmp = ((ExecutionContextBean) executionContext).saveChanges(c, o -> {
                IExecutionContextBean resultBean  = build((ExecutionContext) o);
                // Limits come from the module definition, and a max of -1 means no upper bound.
                // With min 1 and max 3, a list of 4 throws; with max -1, a list of 10 passes. The
                // check runs before save, so a violating change is never stored.
                if (checkLists) {
                    // Both get() calls throw NoSuchElementException if the configuration or its
                    // module definition is missing.
                    IModuleConfigurationBean moduleConfigurationBean = processor.getModuleConfigurationService().findOne(resultBean.getConfigurationId()).get();
                    IModuleDefinitionBean moduleDefinitionBean = moduleDefinitionService.findOne(moduleConfigurationBean.getModuleName()).get();
                    if (moduleDefinitionBean.getMinManagedExecutionContexts() > resultBean.getExecutionContextList().size()
                            || (moduleDefinitionBean.getMaxManagedExecutionContexts() > -1
                            && moduleDefinitionBean.getMaxManagedExecutionContexts() < resultBean.getExecutionContextList().size())) {
                        throw new ArgumentException(moduleConfigurationBean.getId() + " min/max execution contexts");
                    }
                    if (moduleDefinitionBean.getMinManagedConfigurations() > resultBean.getManagedConfigurationList().size()
                            || (moduleDefinitionBean.getMaxManagedConfigurations() > -1
                            && moduleDefinitionBean.getMaxManagedConfigurations() < resultBean.getManagedConfigurationList().size())) {
                        throw new ArgumentException(moduleConfigurationBean.getId() + " min/max managed configurations");
                    }
                }
                ExecutionContext obj = executionContextRepository.save((ExecutionContext)o);
                resultBean  = build(obj);
                return (ExecutionContextBean) resultBean;
            }, (k, v) -> {
                // Converts raw change values to entities: a configuration id becomes the
                // configuration entity (or null if not found), and id lists are merged into the
                // entity's current list by ValueUtils.careSetList, whose resolver yields null for
                // unknown or removed ids. Any other key passes through unchanged.
                Object value = v;
                if (k.equals("configuration") && value != null) {
                    value = moduleConfigurationService.findOneDAO((Long) value).orElse(null);
                } else if (k.equals("executionContextList")) {
                    value = ValueUtils.careSetList(c.getExecutionContextList(), value != null ? (List<Long>) value : null, id -> findOneDAO(id).orElse(null));
                } else if (k.equals("managedConfigurationList")) {
                    value = ValueUtils.careSetList(c.getManagedConfigurationList(), value != null ? (List<Long>) value : null,
                            id -> moduleConfigurationService.findOneDAO(id).orElse(null));
                } else if (k.equals("nextExecutionContextList")) {
                    value = ValueUtils.careSetList(c.getNextExecutionContextList(), value != null ? (List<Long>) value : null, id -> findOneDAO(id).orElse(null));
                }
                return value;
            });
            return resultTmp;
        }).orElse(executionContext);

        logger.debug("stop save");
        return result;
    }

    @Override
    public IExecutionContextBean remove(IExecutionContextBean executionContext) {
        logger.debug("start remove");

        // checks
        ValidateUtilsServiceImpl.checkMainMin(executionContext, "executionContext");

        // A context that already has a remove date is returned as is, so a second remove is a
        // no-op.
        if (executionContext.getRemove() != null) {
            return executionContext;
        }

        // change
        IExecutionContextBean result = findOneDAO(executionContext.getId()).map(c -> {
            IExecutionContextBean executionContextBean = executionContext.getCopyForChange();
            // The random suffix frees the original name: removed contexts still appear in
            // find(cfg), which the create and update name checks use, but "loader" becomes
            // "loader-<uuid>" and no longer collides.
            executionContextBean.setName(executionContext.getName() + "-" + UUID.randomUUID().toString());
            executionContextBean.setRemove(new Date());
            // The converter is null because only the name and remove date change here.
            IExecutionContextBean resultTmp = ((ExecutionContextBean)executionContextBean).saveChanges(c, o -> {
                ExecutionContext obj = executionContextRepository.save((ExecutionContext)o);
                ExecutionContextBean resultBean  = build(obj);
                return resultBean;
            }, null);
            return resultTmp;
        }).orElse(executionContext);

        logger.debug("stop remove");
        return result;
    }

    @Override
    public Optional<IExecutionContextBean> findOne(Long id) {
        return findOneDAO(id).map(this::build);
    }

    @Override
    public Optional<ExecutionContext> findOneDAO(Long id) {
        // check
        ValidateUtilsServiceImpl.checkObject(id, "id");
        // get
        ExecutionContext executionContext = executionContextRepository.findOne(id);
        // A null id is rejected by checkObject, and a removed context is reported as empty, the
        // same as a missing one.
        return Optional.ofNullable(executionContext != null && executionContext.getRemove() == null ? executionContext : null);
    }

    @Override
    public List<ExecutionContext> findDAOAll(List<Long> ids) {
        // check
        ValidateUtilsServiceImpl.checkCollection(ids, "ids");
        // get
        return executionContextRepository.findByIdsAll(ids);
    }

    @Override
    public List<IExecutionContextBean> find(IModuleConfigurationBean cfg) {
        // check
        ValidateUtilsServiceImpl.checkMainMin(cfg, "cfg");
        // get
        return executionContextRepository.findByConfigurationId(cfg.getId()).stream().map(this::build).collect(Collectors.toList());
    }

    @Override
    public List<IExecutionContextBean> findAllSystem() {
        // Removed contexts are excluded by the repository query itself.
        return executionContextRepository.findByTriggerTypeAndRemoveIsNull(TriggerType.SYSTEM).stream().map(this::build).collect(Collectors.toList());
    }

    @Override
    public void clean() {
        logger.debug("start clean");
        // Cleaning reopens the repository database.
        executionContextRepository.reopenDB();
        logger.debug("stop clean");
    }

    @Override
    public void sync() {
        logger.debug("start sync");
        // Any failure, Errors included, is logged as a warning and swallowed, so callers never see
        // a sync failure.
        try {
            executionContextRepository.sync();
        } catch (Throwable e) {
            logger.warn(ValueUtils.getStackTraceAsString(e));
        }
        logger.debug("stop sync");
    }

    @Override
    public List<IExecutionContextBean> findByMemberOfManagedConfigurationListSimple(IModuleConfigurationBean moduleConfiguration) {
        // A null argument gives an empty list instead of an exception; the repository is queried
        // with a configuration built from the id alone.
        if (moduleConfiguration == null) {
            return Collections.emptyList();
        }
        return executionContextRepository.findByMemberOfManagedConfigurationListSimple(new ModuleConfiguration(moduleConfiguration.getId()))
                .stream().map(this::build).collect(Collectors.toList());
    }

    @Override
    public List<IExecutionContextBean> findByMemberOfExecutionContextListSimple(IExecutionContextBean executionContext) {
        if (executionContext == null) {
            return Collections.emptyList();
        }
        // Same pattern as above: null gives an empty list, and the probe entity carries only the
        // id.
        return executionContextRepository.findByMemberOfExecutionContextListSimple(new ExecutionContext(executionContext.getId()))
                .stream().map(this::build).collect(Collectors.toList());
    }

    @Override
    public List<IExecutionContextBean> findByMemberOfNextExecutionContextListSimple(IExecutionContextBean executionContext) {
        if (executionContext == null) {
            return Collections.emptyList();
        }
        return executionContextRepository.findByMemberOfNextExecutionContextListSimple(new ExecutionContext(executionContext.getId()))
                .stream().map(this::build).collect(Collectors.toList());
    }

    private IModuleDefinitionTypeBean getTypeOrAny(IModuleConfigurationBean cfg, String type) {
        // A blank or null type becomes "default". An exact match wins; otherwise the module's
        // first type is used. With types [fast, slow] and a request for "x", the result is fast.
        // The result is null if the module is unknown or has no types.
        String type2 = StringUtils.isNotBlank(type) ? type : "default";
        List<IModuleDefinitionTypeBean> moduleDefinitionTypeBeans = moduleDefinitionService
                .findOne(cfg.getModuleName())
                .map(moduleDefinitionTypeService::find).orElse(List.of());
        return moduleDefinitionTypeBeans.stream().filter(t -> t.getType().equals(type2)).findFirst()
            .orElseGet(() -> !moduleDefinitionTypeBeans.isEmpty() ? moduleDefinitionTypeBeans.get(0) : null);
    }

    @Override
    public List<IExecutionContextBean> getCallers(IExecutionContextBean executionContextBean) {
        // checks
        ValidateUtilsServiceImpl.checkMainMin(executionContextBean, "executionContextBean");
        // get data
        return executionContextRepository.findCallers(findOneDAO(executionContextBean.getId()).get()).stream().map(this::build).collect(Collectors.toList());
    }

}
