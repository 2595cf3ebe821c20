/*
 * Keeps a tree of applications, each placed in a container and optionally under a parent
 * application, and returns ApplicationBean wrappers built from repository entities. Lookups are
 * memoised in a shared map, and create, update, remove and the event handlers patch that map after
 * each save. Setup runs in a fixed order: the constructor, init(ApplicationDynamicService,
 * Processor), init() and initEnd(). The processor-side services and the cache are only filled by
 * the later steps. Install applies an application's change elements to execution contexts, context
 * sources, settings and work-directory files, runs its post-install contexts and may start it;
 * uninstall reverses each element. Removal reaches child applications before the application
 * itself is soft-removed.
 */
package ru.garmebex.core.service.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dao2.app.ApplicationRepositoryLocal;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationChangeElementBean;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.ContainerService;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.core.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.core.service.execution.ExecutionContextService;
import ru.garmebex.core.service.execution.dynamic.application.ApplicationDynamicService;
import ru.garmebex.core.service.utils.MessageService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.processor.other.events.ApplicationRemoveEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ExecutionContextRemoveEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;
import ru.garmebex.remote.api.tool.VersionUtils;

/**
 * Manages applications and their change elements on top of ApplicationRepositoryLocal. Built
 * ApplicationBeans are cached in a ConcurrentHashMap under keys made of a method name plus
 * arguments. updateCache and clearCache keep "findOne", "getAll", "findByContainer", "find" and
 * "getAllRoot" consistent on every save.
 */
public class ApplicationServiceImpl implements ApplicationService {
    private final Logger logger = LogManager.getLogger(getClass());

    private final ApplicationRepositoryLocal applicationRepository;
    private final ApplicationChangeElementsService applicationChangeElementsService;
    private final ApplicationSettingsService applicationSettingsService;
    private final ContainerService containerServiceLocal;
    private final ModuleConfigurationService moduleConfigurationServiceLocal;
    private final ModuleConfigurationSettingService moduleConfigurationSettingServiceLocal;
    private final ExecutionContextService executionContextServiceLocal;
    private final ModuleConfigurationVariableService moduleConfigurationVariableServiceLocal;
    private final MessageService messageService;
    /**
     * Shared memo for the lookups below, keyed through CacheUtils by a method name plus arguments.
     * "findOne" with an id holds an Optional of the bean. "getAll", "getAllRoot",
     * "findByContainer" with a container id and "find" with a parent id hold bean lists. Saves
     * edit these entries through updateCache and clearCache rather than clearing the whole map.
     */
    private final Map<String, Object> cache;
    /**
     * containerService, executionThreadService, moduleConfigurationService,
     * moduleConfigurationSettingService, executionContextService and contextSourceService are
     * taken from the processor in init(). applicationDynamicService comes from
     * init(ApplicationDynamicService, Processor). Each stays null until its init step has run, so
     * methods that use them must wait for setup.
     */
    private ru.garmebex.processor.service.ContainerService containerService;
    private CommandService commandService;
    private ExecutionThreadService executionThreadService;
    private ru.garmebex.processor.service.cfg.ModuleConfigurationService moduleConfigurationService;
    private ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService moduleConfigurationSettingService;
    private ru.garmebex.processor.service.cfg.ExecutionContextService executionContextService;
    private ContextSourceService contextSourceService;
    private ApplicationDynamicService applicationDynamicService;
    /**
     * Volatile because prepareForClose sets it on one thread while start reads it on others.
     */
    private volatile boolean prepareToStop;
    /**
     * Plain value behind getNickName and setNickName. It starts as null, and nothing else in the
     * class reads it.
     */
    private String nickName;

    /**
     * Besides supplying services to init(), it is called directly for the command service in
     * install and remove, the event service in removeSimple and the container service in isReady.
     */
    private Processor processor;

    /**
     * Only stores the local services and starts with an empty cache. No repository data is read
     * until init() runs.
     */
    public ApplicationServiceImpl(ApplicationRepositoryLocal applicationRepository, ApplicationChangeElementsService applicationChangeElementsService, ApplicationSettingsService applicationSettingsService,
                                  ContainerService containerServiceLocal, ModuleConfigurationService moduleConfigurationServiceLocal,
                                  ModuleConfigurationSettingService moduleConfigurationSettingServiceLocal,
                                  ExecutionContextService executionContextServiceLocal,
                                  MessageService messageService,
                                  Boolean dbLoadData,
                                  Boolean dbSaveData,
                                  ModuleConfigurationVariableService moduleConfigurationVariableServiceLocal) {
        this.applicationRepository = applicationRepository;
        this.applicationChangeElementsService = applicationChangeElementsService;
        this.applicationSettingsService = applicationSettingsService;
        this.containerServiceLocal = containerServiceLocal;
        this.moduleConfigurationServiceLocal = moduleConfigurationServiceLocal;
        this.moduleConfigurationSettingServiceLocal = moduleConfigurationSettingServiceLocal;
        this.executionContextServiceLocal = executionContextServiceLocal;
        this.messageService = messageService;
        this.moduleConfigurationVariableServiceLocal = moduleConfigurationVariableServiceLocal;
        // Single map operations are thread-safe here, which matters because several threads read
        // and patch entries. Compound read-then-write steps are left to CacheUtils.
        this.cache = new ConcurrentHashMap<>();
        this.prepareToStop = false;
        this.nickName = null;
    }

    /**
     * Must be called before init(), which reads the processor-side services from the processor set
     * here.
     */
    public void init(ApplicationDynamicService applicationDynamicService, Processor processor) {
        this.applicationDynamicService = applicationDynamicService;
        this.processor = processor;
    }

    /**
     * Pulls the processor-side services, gives the repository every container as an id-to-entity
     * map, then rebuilds the cache from all applications. It needs the processor set by
     * init(ApplicationDynamicService, Processor) beforehand, or the first call on processor throws
     * NullPointerException.
     */
    @Override
    public void init() {
        // Fields come from the processor after construction, so they are null until this runs.
        containerService = processor.getContainerService();
        executionThreadService = processor.getExecutionThreadService();
        moduleConfigurationService = processor.getModuleConfigurationService();
        moduleConfigurationSettingService = processor.getModuleConfigurationSettingService();
        executionContextService = processor.getExecutionContextService();
        contextSourceService = processor.getContextSourceService();

        // Collectors.toMap throws IllegalStateException on a duplicate id.
        applicationRepository.init(containerServiceLocal.getAllDAO().stream()
                .collect(Collectors.toMap(Container::getId, c -> c)));
        // Cleared first so getAll rebuilds from the repository instead of returning a stale list.
        // Cleared again so updateCache refills every key from the full set, not only "getAll".
        cache.clear();
        // The result is copied into a new list, so the loop below iterates its own list rather
        // than whatever object the cache holds under "getAll".
        List<ApplicationBean> all = new ArrayList<>(getAll());
        cache.clear();
        // Each bean goes through updateCache with update false and no old bean, the same arguments
        // create uses for a new application. That writes its findOne entry and adds it to the
        // getAll, findByContainer and either find or getAllRoot lists.
        all.forEach(o -> updateCache(o, false, true, null));
    }

    /**
     * Hands the repository four id-to-entity maps: module configurations, execution contexts,
     * settings and variables, in that argument order. Collectors.toMap throws
     * IllegalStateException on a repeated id, which aborts initEnd before the cache is rebuilt or
     * the two services below are initialised.
     */
    @Override
    public void initEnd() {
        // Second phase: configurations, contexts, settings and variables are linked by id. The
        // cache is rebuilt as in init(), and only then are change elements and settings
        // initialised.
        applicationRepository.initEnd(moduleConfigurationServiceLocal.getAllDAO().stream()
                .collect(Collectors.toMap(ModuleConfiguration::getId, c -> c)),
                executionContextServiceLocal.getAllDAO().stream()
                        .collect(Collectors.toMap(ExecutionContext::getId, ec -> ec)),
                moduleConfigurationSettingServiceLocal.getAllDAO().stream()
                        .collect(Collectors.toMap(ModuleConfigurationSetting::getId, s -> s)),
                moduleConfigurationVariableServiceLocal.getAllDAO().stream()
                        .collect(Collectors.toMap(ModuleConfigurationVariable::getId, s -> s)));
        cache.clear();
        List<ApplicationBean> all = new ArrayList<>(getAll());
        cache.clear();
        all.forEach(o -> updateCache(o, false, true, null));

        applicationChangeElementsService.init();
        applicationSettingsService.init();
    }

    @Override
    public void stop() {
        // Delegates shutdown to the repository only. Neither the cache nor any running application
        // is touched here.
        applicationRepository.stop();
    }

    @Override
    public List<ApplicationBean> getAll() {
        // The list comes from findAll with no further filter applied here. Each entity is wrapped
        // by build, and the whole list is memoised under "getAll" until updateCache or clearCache
        // edits it.
        return CacheUtils.getOrCreateAsArrayList(cache, () -> getAllDAO().stream()
                .map(this::build)
                .collect(Collectors.toList()), "getAll");
    }

    @Override
    public List<Application> getAllDAO() {
        // Reads entities straight from the repository on every call, bypassing the cache.
        return applicationRepository.findAll();
    }

    @Override
    public List<ApplicationBean> getAllWork() {
        // Not cached: readiness is checked anew on every call. isReady walks each application's
        // parent chain and checks its container, so the cost grows with the depth of the tree.
        return getAll().stream()
                .filter(this::isReady)
                .collect(Collectors.toList());
    }

    public List<IApplicationBean> getAllWorkI() {
        // ApplicationBean is an IApplicationBean, so the list is reused through an unchecked cast
        // rather than copied.
        return (List<IApplicationBean>) (List<?>) getAllWork();
    }

    @Override
    public List<ApplicationBean> getAllExecutable() {
        // Narrows the ready applications to those with at least one start context. That is the
        // same test start applies before executing.
        return getAllWork().stream()
                .filter(this::isExecutable)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<ApplicationBean> findOne(Long id) {
        // The cache stores the Optional itself under "findOne" plus the id, the same key
        // updateCache fills with Optional.of(bean). The double cast through Optional<?> only
        // restores the element type.
        return (Optional<ApplicationBean>) (Optional<?>) CacheUtils.getOrCreate(cache,
                () -> findOneDAO(id).map(this::build),
                "findOne", id);
    }

    public Optional<IApplicationBean> findOneI(Long id) {
        return (Optional<IApplicationBean>) (Optional<?>) findOne(id);
    }

    @Override
    public Optional<Application> findOneDAO(Long id) {
        // checkId runs before the repository is asked, so an id it rejects never reaches findOne.
        ValidateUtilsServiceImpl.checkId(id);
        Application application = applicationRepository.findOne(id);
        // Soft-removed applications (remove date set) read as absent.
        return Optional.ofNullable(application != null && application.getRemove() == null ? application : null);
    }

    @Override
    public List<ApplicationBean> getAllRoot() {
        // Holds only applications with no parent and no remove date. updateCache adds to this list
        // exactly when the saved bean has no parent id.
        return CacheUtils.getOrCreateAsArrayList(cache,
                () -> applicationRepository.findAllByParentIsNullAndRemoveIsNull().stream()
                        .map(this::build)
                        .collect(Collectors.toList()),
                "getAllRoot");
    }

    private ApplicationBean build(Application application) {
        // Every call makes a new bean around the entity, so two builds of one entity are distinct
        // objects. Only the cache makes repeated lookups return the same bean.
        return new ApplicationBean(application);
    }

    @Override
    public Optional<ApplicationBean> findRootByName(String name) {
        ValidateUtilsServiceImpl.checkString(name, "name");
        // Searches the cached root list linearly. create refuses a second root with the same name,
        // so findAny normally sees at most one candidate.
        return getAllRoot().stream()
                .filter(c -> Objects.equals(c.getName(), name))
                .findAny();
    }

    @Override
    public List<ApplicationBean> find(IContainerBean container) {
        ValidateUtilsServiceImpl.checkMainMin(container, "container");
        // Lists the container's direct applications only, not those of its child containers. The
        // list is memoised under "findByContainer" with the container id, the key updateCache and
        // clearCache edit.
        return CacheUtils.getOrCreateAsArrayList(cache,
                () -> applicationRepository.findAllByContainerIdAndRemoveIsNull(container.getId()).stream()
                .map(this::build)
                .collect(Collectors.toList()),
                "findByContainer", container.getId());
    }

    @Override
    public List<ApplicationBean> findIncludeParents(IContainerBean container) {
        ValidateUtilsServiceImpl.checkMainMin(container, "container");
        ArrayList<ApplicationBean> applications = new ArrayList<>();
        // Climbs the container chain from the given container, so the result lists its own
        // applications first and each ancestor's after. The walk ends at a container with no
        // parent id, or one whose parent no longer resolves.
        while (container != null) {
            applications.addAll(find(container));
            container = container.getParentId() != null ? containerService.findOne(container.getParentId()).orElse(null) : null;
        }
        return applications;
    }

    @Override
    public List<ApplicationBean> find(ApplicationBean parent) {
        ValidateUtilsServiceImpl.checkMainMin(parent, "parent");
        // Lists direct children only, memoised under "find" plus the parent id. updateCache adds a
        // bean to this list when its parent id matches.
        return CacheUtils.getOrCreateAsArrayList(cache, () -> applicationRepository.findAllByParentIdAndRemoveIsNull(parent.getId()).stream()
                .map(this::build)
                .collect(Collectors.toList()),
                "find", parent.getId());
    }

    @Override
    public List<ApplicationBean> findAllDescendants(ApplicationBean parent) {
        ValidateUtilsServiceImpl.checkMainMin(parent, "parent");
        // The accumulated LinkedList is copied into a fresh ArrayList before it is returned.
        return new ArrayList<>(findAllDescendants(parent, new LinkedList<>()));
    }

    private List<ApplicationBean> findAllDescendants(ApplicationBean parent, List<ApplicationBean> result){
        // Adds all children of one level before descending into each child in turn. For P with
        // children A and B, where A has child A1, the result is A, B, A1.
        List<ApplicationBean> applicationBeans = find(parent);
        result.addAll(applicationBeans);
        applicationBeans.forEach(a -> findAllDescendants(a, result));
        return result;
    }

    private List<Application> findAllAutoStartUp() {
        // Queries the repository directly for entities flagged for auto start, without going
        // through the cache.
        return applicationRepository.findAllByAutoStartUpIsTrue();
    }

    @Override
    public boolean isReady(IApplicationBean application) {
        // A null application yields an empty container, so the result is false. The parent lookup
        // uses findOne, which hides soft-removed applications, so a parent id that no longer
        // resolves does not block readiness. A parent that does resolve must itself be ready,
        // checked recursively up the chain.
        Optional<IContainerBean> container = application != null ? containerService.findOne(application.getContainerId()) : Optional.empty();
        Optional<ApplicationBean> parent = (application != null && application.getParentId() != null) ? findOne(application.getParentId()) : Optional.empty();
        return ValidateUtilsServiceImpl.isReady(application, false) &&
                (parent.isEmpty() || isReady(parent.get())) &&
                container.isPresent() &&
                processor.getContainerService().isReady(container.get());
    }

    private void updateCache(ApplicationBean obj, boolean update, boolean useRollback, ApplicationBean objOld) {
        // Given an old bean, its entries are removed first, so changing parent or container does
        // not leave it in the old lists.
        if (objOld != null) {
            clearCache(objOld);
        }

        // The findOne entry is overwritten outright. The list keys below are instead edited
        // through updateInCacheArrayWithoutTransaction with the update flag.
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), "findOne", obj.getId());

        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, "getAll");

        // Keyed by the bean's current container id. When objOld was given, clearCache has already
        // dropped the bean from the old container's list.
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, "findByContainer", obj.getContainerId());

        // An application sits in its parent's "find" list or, with no parent, in "getAllRoot",
        // never both.
        if (obj.getParentId() != null)
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, "find", obj.getParentId());
        else
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, "getAllRoot");
    }

    private void clearCache(ApplicationBean obj) {
        // The findOne entry is dropped entirely, so the next findOne rebuilds it from the
        // repository, where findOneDAO turns a soft-removed entity into an empty Optional.
        CacheUtils.removeInCacheWithoutTransaction(cache, "findOne", obj.getId());

        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, "getAll");

        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, "findByContainer", obj.getContainerId());

        if (obj.getParentId() != null)
            CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, "find", obj.getParentId());

        // Removal from the root list is attempted whatever the parent, so a former root leaves
        // that list.
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, "getAllRoot");
    }

    @Override
    public void installChangeElement(ApplicationBean applicationBean, boolean update, ApplicationChangeElementBean ce) {
        try {
            // Each case looks its target up with get(), so a target that no longer exists throws
            // NoSuchElementException; the catch at the end logs it and the element is skipped. The
            // targets are execution contexts for the managed lists, sources and caller, a context
            // source for SOURCE_VALUE, a setting for SETTINGS and a module configuration for FILE.
            switch (ce.getType()) {
                case MANAGED_CONFIGURATIONS: {
                    // Edits a change copy and saves it with update(target, false). The cached bean
                    // is not modified in place.
                    IExecutionContextBean target = executionContextService.findOne(ce.getTargetId()).get().getCopyForChange();
                    // Edits go to a copy of the id list, which afterwards replaces the whole list
                    // on the change copy.
                    ArrayList<Long> arrayList = new ArrayList<>(target.getManagedConfigurationList());
                    switch (ce.getAction()) {
                        case INSERT:
                            // NumberUtils.toLong gives 0 for null or non-numeric text. An id
                            // already in the list is not added again, which makes re-installs
                            // idempotent.
                            Long valueElement = NumberUtils.toLong(ce.getValue());
                            // The contains check is made on the target's list, which the copy
                            // still equals at this point, so the result is the same as checking
                            // the copy.
                            if (!target.getManagedConfigurationList().contains(valueElement)) {
                                ValueUtils.addElement(arrayList, ce.getPosition(), valueElement);
                            }
                            break;
                        case DELETE:
                            // With a non-empty value, this reads whatever sits at the recorded
                            // position. The value parsed from the change element still wins when
                            // the two differ, so the position only confirms the id.
                            // NumberUtils.toLong gives 0 for text it cannot parse.
                            valueElement = StringUtils.isNotEmpty(ce.getValue()) ?
                                    (Long) ValueUtils.getElement(target.getManagedConfigurationList(), ce.getPosition()) :
                                    Long.valueOf(NumberUtils.toLong(ce.getValue()));
                            // The comparison unboxes valueElement, so ids are compared as numbers.
                            // For value "7" with id 9 at the recorded position, the check fails
                            // and 7 is what gets removed.
                            if (valueElement == null || (NumberUtils.toLong(ce.getValue()) != valueElement)) {
                                valueElement = NumberUtils.toLong(ce.getValue());
                            }
                            // valueElement is a Long, so this is remove(Object) and deletes by id,
                            // not by index. The previous value is recorded, and the change element
                            // saved, only when something was actually removed.
                            if (arrayList.remove(valueElement)) {
                                ce = ce.getCopyForChange();
                                ce.setPreviousValue(valueElement.toString());
                                applicationChangeElementsService.update(ce);
                            }
                            break;
                    }
                    // The list is written back and update(target, false) is called even when
                    // INSERT found the id already present or DELETE removed nothing.
                    target.setManagedConfigurationList(arrayList);
                    executionContextService.update(target, false);
                    break;
                }
                case MANAGED_EXECUTION_CONTEXTS: {
                    // Same steps as MANAGED_CONFIGURATIONS, applied to the target's execution
                    // context id list.
                    IExecutionContextBean target = executionContextService.findOne(ce.getTargetId()).get().getCopyForChange();
                    ArrayList<Long> arrayList = new ArrayList<>(target.getExecutionContextList());
                    switch (ce.getAction()) {
                        case INSERT:
                            Long valueElement = NumberUtils.toLong(ce.getValue());
                            if (!target.getExecutionContextList().contains(valueElement)) {
                                ValueUtils.addElement(arrayList, ce.getPosition(), valueElement);
                            }
                            break;
                        case DELETE:
                            valueElement = StringUtils.isNotEmpty(ce.getValue()) ?
                                    (Long) ValueUtils.getElement(target.getExecutionContextList(), ce.getPosition()) :
                                    Long.valueOf(NumberUtils.toLong(ce.getValue()));
                            if (valueElement == null || (NumberUtils.toLong(ce.getValue()) != valueElement)) {
                                valueElement = NumberUtils.toLong(ce.getValue());
                            }
                            if (arrayList.remove(valueElement)) {
                                ce = ce.getCopyForChange();
                                ce.setPreviousValue(valueElement.toString());
                                applicationChangeElementsService.update(ce);
                            }
                            break;
                    }
                    target.setExecutionContextList(arrayList);
                    executionContextService.update(target, false);
                    break;
                }
                case SOURCES: {
                    // The target is not copied here, because sources are created and removed
                    // through contextSourceService rather than by editing the context.
                    IExecutionContextBean target = executionContextService.findOne(ce.getTargetId()).get();
                    switch (ce.getAction()) {
                        case INSERT:
                            IExecutionContextBean executionContextBeanSource = null;
                            IModuleConfigurationBean moduleConfigurationBeanSource = null;
                            SourceType sourceType = null;
                            // A value starting with "EC=" names an execution context id, for
                            // example "EC=12". Any other value is a module configuration id.
                            if (ce.getValue().startsWith("EC=")) {
                                executionContextBeanSource = executionContextService.findOne(
                                        NumberUtils.toLong(ce.getValue().substring("EC=".length()))).get();
                                sourceType = SourceType.EXECUTION_CONTEXT;
                            } else {
                                // toLong turns unparseable text into 0, and that id is then looked
                                // up. get() throws when the configuration does not resolve.
                                moduleConfigurationBeanSource = moduleConfigurationService.findOne(NumberUtils.toLong(ce.getValue())).get();
                                sourceType = SourceType.MODULE_CONFIGURATION;
                            }

                            // Exactly one of the two source beans is non-null at this point, so
                            // sourceId comes from whichever branch ran.
                            Long sourceId = executionContextBeanSource != null ? executionContextBeanSource.getId() : moduleConfigurationBeanSource.getId();
                            final SourceType sourceTypeTmp = sourceType;
                            // At most one source per (type, id) pair is created, so a repeated
                            // install does not duplicate sources.
                            if (contextSourceService.find(target).stream().noneMatch(cs -> Objects.equals(cs.getSourceType(), sourceTypeTmp)
                                    && Objects.equals(cs.getSourceId(), sourceId))) {
                                // Only the target, the source type and the one non-null source
                                // bean are given; every other argument of create is null.
                                contextSourceService.create(target,
                                        sourceType, null, executionContextBeanSource, moduleConfigurationBeanSource,
                                        null, null, null, null, null, null);
                            }
                            break;
                        case DELETE:
                            // Only the first source matching both type and referenced id is
                            // deleted. If none matches, nothing changes and no error is raised.
                            if (ce.getValue().startsWith("EC=")) {
                                IExecutionContextBean valueElement = executionContextService.findOne(NumberUtils.toLong(ce.getValue().substring("EC=".length()))).get();
                                contextSourceService.find(target).stream()
                                        .filter(cs -> SourceType.EXECUTION_CONTEXT.equals(cs.getSourceType()))
                                        .filter(cs -> Objects.equals(valueElement.getId(), cs.getSourceId()))
                                        .findFirst()
                                        .ifPresent(contextSourceService::remove);
                            } else {
                                IModuleConfigurationBean valueElement = moduleConfigurationService.findOne(NumberUtils.toLong(ce.getValue())).get();
                                contextSourceService.find(target).stream()
                                        .filter(cs -> SourceType.MODULE_CONFIGURATION.equals(cs.getSourceType()))
                                        .filter(cs -> Objects.equals(valueElement.getId(), cs.getSourceId()))
                                        .findFirst()
                                        .ifPresent(contextSourceService::remove);
                            }
                            break;
                    }
                    break;
                }
                case SOURCE_VALUE: {
                    // The previous value is captured before any change so uninstall can restore
                    // it. A null current value throws here and is logged.
                    IContextSourceBean target = contextSourceService.findOne(ce.getTargetId()).get().getCopyForChange();
                    ce = ce.getCopyForChange();
                    ce.setPreviousValue(target.getValue().toString());
                    Object value = target.getValue();
                    // On a re-install (update == true), text that already appears anywhere in the
                    // current value counts as applied. This break leaves the whole SOURCE_VALUE
                    // case, so nothing is saved, not even the change element.
                    if (update && StringUtils.contains(String.valueOf(target.getValue()), String.valueOf(ce.getValue()))) {
                        break;
                    }
                    boolean needSkip = false;
                    switch (ce.getAction()) {
                        case INSERT:
                            // INSERT only edits static-value sources. For other source types the
                            // value is written back unchanged.
                            if (SourceType.STATIC_VALUE.equals(target.getSourceType())) {
                                if (ValueType.STRING.equals(target.getType())) {
                                    // Position 0 prepends. A positive position inserts at that
                                    // index, and appends once the index reaches the length.
                                    // Position -1 appends.
                                    if (ce.getPosition() == 0) {
                                        // Prepending: for current "abc" and value "X", the result
                                        // is "Xabc".
                                        value = ce.getValue() + String.valueOf(target.getValue());
                                    } else if (ce.getPosition() > 0) {
                                        // For "abc" and "X", position 1 gives "aXbc". Position 3
                                        // or more gives "abcX", because the index is at or past
                                        // the end.
                                        String str = target.getValue().toString();
                                        if (str.length() <= ce.getPosition()) {
                                            value = ((String) target.getValue()) + ce.getValue();
                                        } else {
                                            value = str.substring(0, ce.getPosition()) + ce.getValue() + str.substring(ce.getPosition());
                                        }
                                    } else if (ce.getPosition() == -1) {
                                        // For "abc" and "X", the result is "abcX".
                                        value = ((String) target.getValue()) + ce.getValue();
                                    } else if (ce.getPosition() < -1) {
                                        String str = target.getValue().toString();
                                        // A position below -1 counts from the end, with -2 meaning
                                        // before the last character. For "abcdef" (length 6) and
                                        // position -2, the split point is 6 - (2 - 1) = 5, giving
                                        // "abcde" + value + "f". A split point of 0 or less, such
                                        // as position -7 here, prepends.
                                        int position = str.length() - (Math.abs(ce.getPosition()) - 1);
                                        if (position <= 0) {
                                            value = ce.getValue() + String.valueOf(target.getValue());
                                        } else {
                                            value = str.substring(0, position) + ce.getValue() + str.substring(position);
                                        }
                                    }
                                } else if (ValueType.OBJECT_ARRAY.equals(target.getType())) {
                                    // The change value is parsed with the target's own value type,
                                    // so its text must describe an object array.
                                    ObjectArray newValue = (ObjectArray) ValueUtils.createObjectVariableFromString(target.getType(), ce.getValue());
                                    ObjectArray targetArray = target.getValue() != null ? ((ObjectArray) target.getValue()) : new ObjectArray(newValue.size(), newValue.getType());
                                    // This break leaves only the action switch. The value stays as
                                    // it was, and the source and the change element (with its
                                    // previous value) are still saved below.
                                    if (newValue.getType() != targetArray.getType()) {
                                        break;
                                    }
                                    List<Object> lst = new ArrayList<>(newValue.size() + targetArray.size());
                                    // The current and new elements are copied into plain lists so
                                    // that indexOfSubList and addAll can work on them.
                                    for (int i = 0; i < targetArray.size(); i++)
                                        lst.add(targetArray.get(i));
                                    List<Object> lstNew = new ArrayList<>(newValue.size());
                                    for (int i = 0; i < newValue.size(); i++)
                                        lstNew.add(newValue.get(i));
                                    // The element list is already present as a contiguous run, so
                                    // it is skipped. A plain break would only leave the action
                                    // switch, so needSkip carries the skip out to line 494.
                                    if (update && Collections.indexOfSubList(lst, lstNew) != -1) {
                                        needSkip = true;
                                        break;
                                    }
                                    if (ce.getPosition() == 0) {
                                        // Positive positions index straight into the list. Unlike
                                        // the string branch, a position greater than the current
                                        // size throws IndexOutOfBoundsException, and the outer
                                        // catch logs it.
                                        lst.addAll(ce.getPosition(), lstNew);
                                    } else if (ce.getPosition() > 0) {
                                        // For current [1,2,3] and new [9], position 1 gives
                                        // [1,9,2,3].
                                        lst.addAll(ce.getPosition(), lstNew);
                                    } else if (ce.getPosition() == -1) {
                                        // The new elements go after the current ones, so [1,2]
                                        // with [3] gives [1,2,3].
                                        lst.addAll(lstNew);
                                    } else if (ce.getPosition() < -1) {
                                        // Here a negative position is added straight to the array
                                        // size, so size 4 with position -2 inserts at index 2. The
                                        // string branch above would split "abcdef" at 5 for the
                                        // same -2. A result below 0 is clamped to 0, which
                                        // prepends.
                                        int position = targetArray.size() + ce.getPosition();
                                        if (position < 0) {
                                            position = 0;
                                        }
                                        lst.addAll(position, lstNew);
                                    }
                                    // The merged list keeps the target's element type, which
                                    // matches the parsed type after the check above.
                                    value = new ObjectArray(lst, targetArray.getType());
                                }
                            }
                            break;
                        case UPDATE:
                            // UPDATE replaces the whole value with the parsed change value,
                            // whatever the source type. An action other than INSERT or UPDATE
                            // keeps the current value, and the source and change element are still
                            // saved.
                            value = ValueUtils.createObjectVariableFromString(target.getType(), ce.getValue());
                            break;
                    }
                    // needSkip is set only by the object-array duplicate check. When it is set,
                    // neither the source nor the change element is saved.
                    if (needSkip) {
                        break;
                    }
                    // The change element saved below carries the previous value captured before
                    // the edit, which uninstall parses to undo an UPDATE.
                    target.setValue(value);
                    contextSourceService.update(target);

                    applicationChangeElementsService.update(ce);
                    break;
                }
                case SETTINGS: {
                    // The setting itself is not copied. The new value goes through changeValues on
                    // the owning configuration, keyed by setting name.
                    IModuleConfigurationSettingBean target = moduleConfigurationSettingService.findOne(ce.getTargetId()).get();
                    ce = ce.getCopyForChange();
                    // toString throws NullPointerException when the setting has no value. The
                    // catch logs it before anything has been changed.
                    ce.setPreviousValue(target.getValue().toString());
                    Object settingValue = target.getValue();
                    // Same re-install check as for SOURCE_VALUE. On update, a change value already
                    // contained in the current value's text ends the case without saving the
                    // setting or the change element.
                    if (update && StringUtils.contains(String.valueOf(target.getValue()), String.valueOf(ce.getValue()))) {
                        break;
                    }
                    boolean needSkip = false;
                    switch (ce.getAction()) {
                        case INSERT:
                            // Unlike SOURCE_VALUE, there is no source-type check: any STRING or
                            // OBJECT_ARRAY setting is edited, with the same position rules.
                            if (ValueType.STRING.equals(target.getType())) {
                                if (ce.getPosition() == 0) {
                                    settingValue = ce.getValue() + String.valueOf(target.getValue());
                                } else if (ce.getPosition() > 0) {
                                    String str = target.getValue().toString();
                                    if (str.length() <= ce.getPosition()) {
                                        settingValue = ((String) target.getValue()) + ce.getValue();
                                    } else {
                                        settingValue = str.substring(0, ce.getPosition()) + ce.getValue() + str.substring(ce.getPosition());
                                    }
                                } else if (ce.getPosition() == -1) {
                                    settingValue = ((String) target.getValue()) + ce.getValue();
                                } else if (ce.getPosition() < -1) {
                                    String str = target.getValue().toString();
                                    int position = str.length() - (Math.abs(ce.getPosition()) - 1);
                                    if (position <= 0) {
                                        settingValue = ce.getValue() + String.valueOf(target.getValue());
                                    } else {
                                        settingValue = str.substring(0, position) + ce.getValue() + str.substring(position);
                                    }
                                }
                            } else if (ValueType.OBJECT_ARRAY.equals(target.getType())) {
                                ObjectArray newValue = (ObjectArray) ValueUtils.createObjectVariableFromString(target.getType(), ce.getValue());
                                ObjectArray targetArray = target.getValue() != null ? ((ObjectArray) target.getValue()) : new ObjectArray(newValue.size(), newValue.getType());
                                // A parsed type that differs from the setting's element type
                                // leaves settingValue unchanged, and changeValues below still
                                // writes that unchanged value.
                                if (newValue.getType() != targetArray.getType()) {
                                    break;
                                }
                                if (update && StringUtils.contains(String.valueOf(target.getValue()), String.valueOf(ce.getValue()))) {
                                    break;
                                }
                                List<Object> lst = new ArrayList<>(newValue.size() + targetArray.size());
                                for (int i = 0; i < targetArray.size(); i++)
                                    lst.add(targetArray.get(i));
                                List<Object> lstNew = new ArrayList<>(newValue.size());
                                for (int i = 0; i < newValue.size(); i++)
                                    lstNew.add(newValue.get(i));
                                if (update && Collections.indexOfSubList(lst, lstNew) != -1) {
                                    needSkip = true;
                                    break;
                                }
                                if (ce.getPosition() == 0) {
                                    lst.addAll(ce.getPosition(), lstNew);
                                } else if (ce.getPosition() > 0) {
                                    lst.addAll(ce.getPosition(), lstNew);
                                } else if (ce.getPosition() == -1) {
                                    lst.addAll(lstNew);
                                } else if (ce.getPosition() < -1) {
                                    int position = targetArray.size() + ce.getPosition();
                                    if (position < 0) {
                                        position = 0;
                                    }
                                    lst.addAll(position, lstNew);
                                }
                                settingValue = new ObjectArray(lst, targetArray.getType());
                            }
                            break;
                        case UPDATE:
                            settingValue = ValueUtils.createObjectVariableFromString(target.getType(), ce.getValue());
                            break;
                    }
                    if (needSkip) {
                        break;
                    }
                    // Map.of throws on a null value, which ends up in the catch below.
                    moduleConfigurationSettingService.changeValues(moduleConfigurationService.findOne(target.getCfgId()).get(), Map.of(target.getName(), settingValue), true);

                    // The change element is saved only after the setting write. A failure in
                    // changeValues therefore leaves it unsaved, with no previous value stored.
                    applicationChangeElementsService.update(ce);
                    break;
                }
                case FILE: {
                    // The target is the module configuration whose work directory holds the file.
                    IModuleConfigurationBean target = moduleConfigurationService.findOne(ce.getTargetId()).get();
                    String fileContent = ce.getValue();
                    // The value has the form "path::content". Limit 2 keeps any further "::"
                    // inside the content. Without a separator, nothing is changed and the change
                    // element is not saved.
                    String[] split = fileContent.split("::", 2);
                    if (split.length != 2) {

                    } else {
                        // The content part is converted to bytes with
                        // ValueUtils.getBytesFromString. The previous content is stored back as
                        // text with getStringFromBytes.
                        byte[] fileBytes = ValueUtils.getBytesFromString(split[1]);
                        String filePath = split[0];

                        // The previous value is set on this change copy, and the copy is what gets
                        // saved.
                        ce = ce.getCopyForChange();

                        // A missing or unreadable current file is ignored. It is recorded as
                        // "path::" with empty content, and that record is what uninstall restores
                        // on DELETE.
                        byte[] oldFile = null;
                        try {
                            File file = moduleConfigurationServiceLocal.downloadFileInWorkDirectory(target, filePath);
                            if (file != null) {
                                oldFile = FileUtils.readFileToByteArray(file);
                            }
                        } catch (Exception ignored) {

                        }
                        ce.setPreviousValue(filePath + "::" + (oldFile != null ? ValueUtils.getStringFromBytes(oldFile) : ""));

                        // Only DELETE and UPDATE touch the file. Any other action, INSERT
                        // included, changes nothing on disk, yet the change element with its
                        // recorded previous content is still saved.
                        switch (ce.getAction()) {
                            case DELETE:
                                moduleConfigurationServiceLocal.removeFileInWorkDirectory(target, filePath);
                                break;
                            case UPDATE:
                                // The bytes go through a temp file because the upload takes a
                                // File. deleteOnExit covers the case where the upload throws
                                // before the explicit delete.
                                File tempFile = File.createTempFile("cfg", null);
                                tempFile.deleteOnExit();
                                FileUtils.writeByteArrayToFile(tempFile, fileBytes);

                                // The second argument of the upload is passed as null, both here
                                // and in uninstall.
                                moduleConfigurationServiceLocal.uploadFileInWorkDirectory(target, null, filePath, tempFile);
                                tempFile.delete();
                                break;
                        }
                        applicationChangeElementsService.update(ce);
                    }
                    break;
                }
                case SOURCE_CALLER: {
                    // The context is not copied; the CALLER source is created or removed through
                    // contextSourceService.
                    IExecutionContextBean target = executionContextService.findOne(ce.getTargetId()).get();
                    switch (ce.getAction()) {
                        case INSERT:
                            SourceType sourceType = SourceType.CALLER;
                            // An execution context gets at most one CALLER source.
                            if (contextSourceService.find(target).stream().noneMatch(cs -> Objects.equals(cs.getSourceType(), sourceType))) {
                                contextSourceService.create(target,
                                        sourceType, null, null, null, null, null, null, null, null, null);
                            }
                            break;
                        case DELETE:
                            // Only the first CALLER source found is removed. If there is none,
                            // nothing changes.
                            contextSourceService.find(target).stream()
                                    .filter(cs -> SourceType.CALLER.equals(cs.getSourceType()))
                                    .findFirst()
                                    .ifPresent(contextSourceService::remove);
                            break;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller goes on with the next element.
            // By this point ce may already be the change copy, and its fields are what get logged.
            logger.warn(ValueUtils.getStackTraceAsString(e));
            logger.warn("Install ce error: app={}, ceId={}, ceType={}, ceTarget={}",
                    applicationBean != null ? applicationBean.getName() : "", ce != null ? ce.getId() : "", ce != null ? ce.getType() : "", ce != null ? ce.getTargetId() : "");
        }
    }

    @Override
    public void uninstallChangeElement(ApplicationBean applicationBean, ApplicationChangeElementBean ce) {
        // Unlike install, most cases resolve the target with orElse(null) and log a warning when
        // it is gone. FILE still uses get() and relies on the catch below.
        try {
            switch (ce.getType()) {
                case MANAGED_CONFIGURATIONS: {
                    IExecutionContextBean target = executionContextService.findOne(ce.getTargetId()).orElse(null);
                    if (target == null) {
                        logger.warn("managed cfg revert error, not find executionContext {}", ce.getTargetId());
                    } else {
                        // As in install, the copy is edited and saved so the cached context is not
                        // changed in place.
                        target = target.getCopyForChange();
                        ArrayList<Long> arrayList = new ArrayList<>(target.getManagedConfigurationList());
                        switch (ce.getAction()) {
                            case INSERT:
                                // The long returned by toLong cannot narrow to int, so it boxes to
                                // Long and calls remove(Object). It removes the id, not an index.
                                arrayList.remove(NumberUtils.toLong(ce.getValue()));
                                break;
                            case DELETE:
                                // The id recorded at install time is preferred. It is appended at
                                // the end of the list, not at its former position, and only if it
                                // is absent.
                                Long valueElement = ce.getPreviousValue() != null ? NumberUtils.toLong(ce.getPreviousValue()) : NumberUtils.toLong(ce.getValue());
                                if (!arrayList.contains(valueElement))
                                    arrayList.add(valueElement);
                                break;
                        }
                        target.setManagedConfigurationList(arrayList);
                        executionContextService.update(target, false);
                    }
                    break;
                }
                case MANAGED_EXECUTION_CONTEXTS: {
                    IExecutionContextBean target = executionContextService.findOne(ce.getTargetId()).orElse(null);
                    if (target == null) {
                        logger.warn("managed context revert error, not find executionContext {}", ce.getTargetId());
                    } else {
                        target = target.getCopyForChange();
                        ArrayList<Long> arrayList = new ArrayList<>(target.getExecutionContextList());
                        switch (ce.getAction()) {
                            case INSERT:
                                // The same remove(Object) by id as for managed configurations.
                                arrayList.remove(NumberUtils.toLong(ce.getValue()));
                                break;
                            case DELETE:
                                Long valueElement = ce.getPreviousValue() != null ? NumberUtils.toLong(ce.getPreviousValue()) : NumberUtils.toLong(ce.getValue());
                                if (!arrayList.contains(valueElement))
                                    arrayList.add(valueElement);
                                break;
                        }
                        target.setExecutionContextList(arrayList);
                        executionContextService.update(target, false);
                    }
                    break;
                }
                case SOURCES: {
                    IExecutionContextBean target = executionContextService.findOne(ce.getTargetId()).orElse(null);
                    if (target == null) {
                        logger.warn("source revert error, not find executionContext {}", ce.getTargetId());
                    } else {
                        // The copy is used only to look up and create sources; the context itself
                        // is not saved in this case.
                        target = target.getCopyForChange();
                        switch (ce.getAction()) {
                            // Undoing an insert removes the first source of the matching type that
                            // points at the referenced id.
                            case INSERT:
                                if (ce.getValue().startsWith("EC=")) {
                                    // If the referenced source no longer exists, there is nothing
                                    // to match, so the revert stops with a warning.
                                    Long executionContextId = NumberUtils.toLong(ce.getValue().substring("EC=".length()));
                                    IExecutionContextBean valueElement = executionContextService.findOne(executionContextId).orElse(null);
                                    if(valueElement == null){
                                        logger.warn("source revert error, not find source ExecutionContext {}", executionContextId);
                                        // This break leaves only the action switch; the outer case
                                        // then ends without any change.
                                        break;
                                    }
                                    contextSourceService.find(target).stream()
                                            .filter(cs -> SourceType.EXECUTION_CONTEXT.equals(cs.getSourceType())).filter(cs -> valueElement.getId().equals(cs.getSourceId()))
                                            .findFirst()
                                            .ifPresent(contextSourceService::remove);
                                } else {
                                    Long cfgId = NumberUtils.toLong(ce.getValue());
                                    IModuleConfigurationBean valueElement = moduleConfigurationService.findOne(cfgId).orElse(null);
                                    if(valueElement == null){
                                        logger.warn("source revert error, not find source cfg {}", cfgId);
                                        break;
                                    }
                                    contextSourceService.find(target).stream()
                                            .filter(cs -> SourceType.MODULE_CONFIGURATION.equals(cs.getSourceType()))
                                            .filter(cs -> valueElement.getId().equals(cs.getSourceId()))
                                            .findFirst()
                                            .ifPresent(contextSourceService::remove);
                                }
                                break;
                            case DELETE:
                                // Undoing a delete recreates the source the same way install's
                                // INSERT does, and skips it if an equal source already exists.
                                IExecutionContextBean executionContextBeanSource = null;
                                IModuleConfigurationBean moduleConfigurationBeanSource = null;
                                SourceType sourceType = null;
                                if (ce.getValue().startsWith("EC=")) {
                                    executionContextBeanSource = executionContextService.findOne(
                                            NumberUtils.toLong(ce.getValue().substring("EC=".length()))).orElse(null);
                                    sourceType = SourceType.EXECUTION_CONTEXT;
                                } else {
                                    moduleConfigurationBeanSource = moduleConfigurationService.findOne(NumberUtils.toLong(ce.getValue())).orElse(null);
                                    sourceType = SourceType.MODULE_CONFIGURATION;
                                }

                                // If neither referenced source exists, no source is recreated.
                                Long sourceId = executionContextBeanSource != null ? executionContextBeanSource.getId() :
                                        (moduleConfigurationBeanSource != null ? moduleConfigurationBeanSource.getId() : null);
                                if(sourceId == null){
                                    logger.warn("source revert error, source not find");
                                    break;
                                }
                                final SourceType sourceTypeTmp = sourceType;
                                if (contextSourceService.find(target).stream().noneMatch(cs -> Objects.equals(cs.getSourceType(), sourceTypeTmp)
                                        && Objects.equals(cs.getSourceId(), sourceId))) {
                                    contextSourceService.create(target,
                                            sourceType, null, executionContextBeanSource, moduleConfigurationBeanSource,
                                            null, null, null, null, null, null);
                                }
                                break;
                        }
                    }
                    break;
                }
                case SOURCE_VALUE: {
                    IContextSourceBean target = contextSourceService.findOne(ce.getTargetId()).orElse(null);
                    if (target == null) {
                        logger.warn("source revert error, not find source {}", ce.getTargetId());
                    } else {
                        target = target.getCopyForChange();
                        // value starts as the current value, so an action that matches no branch
                        // writes the same value back.
                        Object value = target.getValue();
                        switch (ce.getAction()) {
                            case INSERT:
                                if (SourceType.STATIC_VALUE.equals(target.getSourceType())) {
                                    if (ValueType.STRING.equals(target.getType())) {
                                        // replaceOnce removes the first occurrence of the inserted
                                        // text, which need not be where it was inserted. For
                                        // "abXab" after appending "ab", the result is "Xab".
                                        value = StringUtils.replaceOnce(value.toString(), ce.getValue(), "");
                                    } else if (ValueType.OBJECT_ARRAY.equals(target.getType())) {
                                        // A null current value makes the size call below throw,
                                        // and the catch logs it.
                                        ObjectArray objectArray = (ObjectArray) value;
                                        List<Object> listTarget = new ArrayList<>(objectArray.size());
                                        ObjectArray objectArrayCE = (ObjectArray) ValueUtils.createObjectVariableFromString(target.getType(), ce.getValue());
                                        List<Object> listCE = new ArrayList<>(objectArrayCE.size());
                                        for (int i = 0; i < objectArray.size(); i++)
                                            listTarget.add(objectArray.get(i));
                                        for (int i = 0; i < objectArrayCE.size(); i++)
                                            listCE.add(objectArrayCE.get(i));
                                        // Only the first contiguous run equal to the inserted
                                        // elements is removed. If none is found, the value is
                                        // written back unchanged.
                                        int ixOfCE = Collections.indexOfSubList(listTarget, listCE);
                                        if (ixOfCE >= 0) {
                                            listTarget.subList(ixOfCE, ixOfCE + objectArrayCE.size()).clear();
                                            // The rebuilt array keeps the original element type.
                                            value = new ObjectArray(objectArray.getType(), listTarget.toArray());
                                        }
                                    }
                                }
                                break;
                            case UPDATE:
                                // UPDATE is undone by parsing the previous value recorded at
                                // install. If none was recorded, the result depends on ValueUtils
                                // parsing null.
                                value = ValueUtils.createObjectVariableFromString(target.getType(), ce.getPreviousValue());
                                break;
                        }
                        // The source is saved in every branch, including INSERT on a non-static
                        // source, where the value is unchanged.
                        target.setValue(value);
                        contextSourceService.update(target);
                    }
                    break;
                }
                case SETTINGS: {
                    // The setting is read without a copy. Its new value goes through changeValues
                    // on the owning configuration, as in install.
                    IModuleConfigurationSettingBean target = moduleConfigurationSettingService.findOne(ce.getTargetId()).orElse(null);
                    if (target == null) {
                        logger.warn("setting revert error, not find setting {}", ce.getTargetId());
                    } else {
                        Object settingValue = target.getValue();
                        switch (ce.getAction()) {
                            case INSERT:
                                if (ValueType.STRING.equals(target.getType())) {
                                    // As for sources, only the first occurrence of the inserted
                                    // text is removed. A null value throws here and is logged.
                                    settingValue = StringUtils.replaceOnce(settingValue.toString(), ce.getValue(), "");
                                } else if (ValueType.OBJECT_ARRAY.equals(target.getType())) {
                                    ObjectArray objectArray = (ObjectArray) settingValue;
                                    List<Object> listTarget = new ArrayList<>(objectArray.size());
                                    ObjectArray objectArrayCE = (ObjectArray) ValueUtils.createObjectVariableFromString(target.getType(), ce.getValue());
                                    List<Object> listCE = new ArrayList<>(objectArrayCE.size());
                                    for (int i = 0; i < objectArray.size(); i++)
                                        listTarget.add(objectArray.get(i));
                                    for (int i = 0; i < objectArrayCE.size(); i++)
                                        listCE.add(objectArrayCE.get(i));
                                    int ixOfCE = Collections.indexOfSubList(listTarget, listCE);
                                    if (ixOfCE >= 0) {
                                        listTarget.subList(ixOfCE, ixOfCE + objectArrayCE.size()).clear();
                                        settingValue = new ObjectArray(objectArray.getType(), listTarget.toArray());
                                    }
                                }
                                break;
                            case UPDATE:
                                // The setting is restored by parsing the previous value that
                                // install recorded.
                                settingValue = ValueUtils.createObjectVariableFromString(target.getType(), ce.getPreviousValue());
                                break;
                        }
                        // Map.of rejects null keys and values, so a missing name or value is
                        // logged instead of written.
                        if(target.getName() != null && settingValue != null) {
                            moduleConfigurationSettingService.changeValues(moduleConfigurationService.findOne(target.getCfgId()).get(), Map.of(target.getName(), settingValue), true);
                        } else {
                            logger.warn("setting revert error, value is null, {}:{}", target.getCfgId(), target.getName());
                        }
                    }
                    break;
                }
                case FILE: {
                    // get() throws when the configuration is gone. The catch below logs it,
                    // instead of the warning the other cases give.
                    IModuleConfigurationBean target = moduleConfigurationService.findOne(ce.getTargetId()).get();
                    String fileContent = ce.getPreviousValue();
                    // With no previous value recorded, there is nothing to restore, so the case
                    // ends quietly.
                    if (fileContent == null) {

                    } else {
                        String[] split = fileContent.split("::", 2);
                        // A previous value without "::" is skipped too, though install always
                        // stores the separator, even when it could not read the old file.
                        if (split.length != 2) {

                        } else {
                            byte[] fileBytes = ValueUtils.getBytesFromString(split[1]);
                            String filePath = split[0];

                            // Undoing DELETE writes back the content recorded at install. Undoing
                            // UPDATE removes the file, and the recorded content is not used there.
                            switch (ce.getAction()) {
                                case DELETE:
                                    // Same temp-file route as install's UPDATE. The restored
                                    // content is empty when install could not read the old file.
                                    File tempFile = File.createTempFile("cfg", null);
                                    tempFile.deleteOnExit();
                                    FileUtils.writeByteArrayToFile(tempFile, fileBytes);

                                    moduleConfigurationServiceLocal.uploadFileInWorkDirectory(target, null, filePath, tempFile);
                                    tempFile.delete();
                                    break;
                                case UPDATE:
                                    moduleConfigurationServiceLocal.removeFileInWorkDirectory(target, filePath);
                                    break;
                            }
                        }
                    }
                    break;
                }
                case SOURCE_CALLER: {
                    IExecutionContextBean target = executionContextService.findOne(ce.getTargetId()).orElse(null);
                    if (target == null) {
                        logger.warn("source revert error, not find executionContext {}", ce.getTargetId());
                    } else {
                        target = target.getCopyForChange();
                        switch (ce.getAction()) {
                            case INSERT:
                                // Undoing the insert removes the first CALLER source of the
                                // context.
                                contextSourceService.find(target).stream()
                                        .filter(cs -> SourceType.CALLER.equals(cs.getSourceType()))
                                        .findFirst()
                                        .ifPresent(contextSourceService::remove);
                                break;
                            case DELETE:
                                SourceType sourceType = SourceType.CALLER;
                                // Undoing the delete recreates a CALLER source only when the
                                // context has none.
                                if (contextSourceService.find(target).stream().noneMatch(cs -> Objects.equals(cs.getSourceType(), sourceType))) {
                                    contextSourceService.create(target,
                                            sourceType, null, null, null, null, null, null, null, null, null);
                                }
                                break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // As in install, failures are logged and swallowed, so remove goes on with the next
            // element.
            logger.warn(ValueUtils.getStackTraceAsString(e));
            logger.warn("Uninstall ce error: app={}, ceId={}, ceType={}, ceTarget={}",
                    applicationBean != null ? applicationBean.getName() : "", ce != null ? ce.getId() : "", ce != null ? ce.getType() : "", ce != null ? ce.getTargetId() : "");
        }
    }

    /**
     * Installs every change element of this application in the order find returns them. Each
     * element's failure is logged inside installChangeElement, so one bad element does not stop
     * the rest.
     */
    private void changeElements(ApplicationBean applicationBean, boolean update){
        // The update flag is passed unchanged to every element, so the re-install checks apply to
        // all of them or to none.
        applicationChangeElementsService.find(applicationBean).forEach(ce ->
                installChangeElement(applicationBean, update, ce));
    }

    /**
     * Applies the application's change elements first. It then hands the post-install contexts to
     * the execution thread service as EXECUTE commands, and starts the application if it is
     * flagged for auto start. Element failures are swallowed one by one, but a missing
     * application, configuration or context while commands are built throws out of install.
     */
    @Override
    public void install(ApplicationBean applicationBean, boolean update) {
        logger.debug("start install");

        // With update true, every descendant then reapplies its own elements with update true,
        // after the application's own. With update false, only the application's own elements run.
        changeElements(applicationBean, update);
        if(update){
            findAllDescendants(applicationBean).forEach(a -> changeElements(a, true));
        }

        // get() throws if the application was removed or never saved.
        Application application = findOneDAO(applicationBean.getId()).get();
        // Contexts marked removed are left out of the post-install run.
        executionThreadService.execute(application.getExecutionContextsForPostInstall().stream()
                .filter(ec -> ec.getRemove() == null)
                .map(ec -> processor.getCommandService().build(
                        moduleConfigurationService.findOne(ec.getConfiguration().getId()).get(),
                        CommandType.EXECUTE, executionContextService.findOne(ec.getId()).get()))
                .collect(Collectors.toList()), 0, null, application.getId(), 0L);

        // start throws when the system is stopping or there are no start contexts.
        if (application.getAutoStartUp()) {
            // Nothing here catches what start throws, so install fails after the post-install
            // commands have already been handed over.
            start(applicationBean);
        }
        logger.debug("stop install");
    }

    /**
     * Validates the container, parent, name and version, and refuses a name already used by a
     * sibling. It then builds the entity with a fresh repository id, attaches the given execution
     * context lists, saves it and adds the bean to the cache.
     */
    @Override
    public ApplicationBean create(IContainerBean container, ApplicationBean parent, String name, String ver, OsType os, ArchType arch, String author,
                                  String contacts, String homePage, String categories, Date date, Boolean threadSafe,
                                  Boolean autoStartUp, List<IExecutionContextBean> executionContextsForPostInstall,
                                  List<IExecutionContextBean> executionContextsForStart, List<IExecutionContextBean> executionContextsForPreStop,
                                  List<IExecutionContextBean> executionContextsForPreRemove, List<IExecutionContextBean> executionContextsSystem,
                                  Boolean enable, byte[] icon) {
        logger.debug("start create");

        ValidateUtilsServiceImpl.checkMainCreate(container, "container");
        if (parent != null)
            ValidateUtilsServiceImpl.checkMainMin(parent, "parent");
        ValidateUtilsServiceImpl.checkString(name, "name");
        ValidateUtilsServiceImpl.checkString(ver, "ver");
        // Siblings are the parent's children or, with no parent, the root applications. Creating a
        // second root named "app" when one exists throws ArgumentException.
        if((parent != null ? find(parent) : getAllRoot()).stream().anyMatch(s -> Objects.equals(s.getName(), name)))
            throw new ArgumentException("name already exist");

        // enable defaults to true when null.
        Application application = new Application(applicationRepository.getNewId(), (Container) containerServiceLocal.findOneDAO(container.getId()).get(),
                parent != null ? applicationRepository.findOne(parent.getId()) : null,
                name, ver, os, arch, author, contacts, homePage, categories, date,
                threadSafe, autoStartUp, icon, enable != null ? enable : true);
        // applicationTmp is an effectively final alias, so the lambdas below can add to the
        // entity's lists.
        Application applicationTmp = application;

        // Context ids that no longer resolve are skipped silently. findOneDAO(...).stream() yields
        // nothing for them.
        if (CollectionUtils.isNotEmpty(executionContextsForPostInstall)) {
            executionContextsForPostInstall.stream().flatMap(ec -> executionContextServiceLocal.findOneDAO(ec.getId()).stream())
                    .forEach(ec -> applicationTmp.getExecutionContextsForPostInstall().add(ec));
        }
        if (CollectionUtils.isNotEmpty(executionContextsForStart)) {
            executionContextsForStart.stream().flatMap(ec -> executionContextServiceLocal.findOneDAO(ec.getId()).stream())
                    .forEach(ec -> applicationTmp.getExecutionContextsForStart().add(ec));
        }
        if (CollectionUtils.isNotEmpty(executionContextsForPreStop)) {
            executionContextsForPreStop.stream().flatMap(ec -> executionContextServiceLocal.findOneDAO(ec.getId()).stream())
                    .forEach(ec -> applicationTmp.getExecutionContextsForPreStop().add(ec));
        }
        if (CollectionUtils.isNotEmpty(executionContextsForPreRemove)) {
            executionContextsForPreRemove.stream().flatMap(ec -> executionContextServiceLocal.findOneDAO(ec.getId()).stream())
                    .forEach(ec -> applicationTmp.getExecutionContextsForPreRemove().add(ec));
        }
        if (CollectionUtils.isNotEmpty(executionContextsSystem)) {
            executionContextsSystem.stream().flatMap(ec -> executionContextServiceLocal.findOneDAO(ec.getId()).stream())
                    .forEach(ec -> applicationTmp.getExecutionContextsSystem().add(ec));
        }

        // The cache is filled only after a successful save, so a failed save leaves no cached
        // bean.
        application = applicationRepository.save(application);
        // The saved entity, not the unsaved one, is wrapped, so the bean reflects whatever save
        // returned.
        ApplicationBean applicationBean = build(application);
        // update is false and no old bean is given, because this application has no earlier cache
        // entries.
        updateCache(applicationBean, false, true, null);

        logger.debug("stop create");

        return applicationBean;
    }

    /**
     * Loads the stored entity, lets the bean copy its changes onto it through saveChanges, and
     * saves. If the entity is missing or soft-removed, the given bean is returned as it is, and
     * nothing is saved or cached.
     */
    @Override
    public ApplicationBean update(ApplicationBean application) {
        logger.debug("start update");

        ValidateUtilsServiceImpl.checkMainMin(application, "application");

        ApplicationBean result = findOneDAO(application.getId())
                .map(c -> {
                    // The old bean is built before saveChanges applies any change, so it still
                    // carries the previous parent and container for clearCache.
                    ApplicationBean objOld = build(c);
                    return application.saveChanges(c, o -> {
                        Application applicationTmp = applicationRepository.save((Application) o);
                        ApplicationBean resultTmp = build(applicationTmp);
                        // The old bean's cache entries are dropped first, so a changed parent or
                        // container moves the bean to the right lists. An application that is no
                        // longer ready has its running instances stopped asynchronously.
                        updateCache(resultTmp, true, true, objOld);
                        if(!isReady(resultTmp)){
                            // Here stopAll runs with async true, and it does nothing when the
                            // application is not executing.
                            stopAll(resultTmp, true);
                        }
                        return resultTmp;
                    }, (k, v) -> {
                        // Keys not handled below are passed through unchanged.
                        Object value = v;
                        // Changed fields arrive as ids. They are resolved to entities here, and an
                        // id that no longer exists becomes null.
                        if (k.equals("parent")) {
                            if (value != null) {
                                // findOneDAO hides soft-removed entities, so a removed parent also
                                // resolves to null here.
                                value = findOneDAO((Long) value).orElse(null);
                            }
                        } else if (k.equals("container")) {
                            if (value != null) {
                                value = containerServiceLocal.findOneDAO((Long) value).orElse(null);
                            }
                        } else if (k.equals("copyrightAndLicense") || k.equals("description")) {
                            List<Message> list = null;
                            if (k.equals("copyrightAndLicense")) {
                                list = c.getCopyrightAndLicense();
                            } else if (k.equals("description")) {
                                list = c.getDescription();
                            }
                            // For list fields, careSetList reconciles the entity's existing list
                            // with the given ids, resolving each id by lookup.
                            value = ValueUtils.careSetList(list, value != null ? (List<Long>) value : null,
                                    id -> messageService.findOneDAO(id).orElse(null));
                        } else if (k.equals("executionContextsForPostInstall") || k.equals("executionContextsForStart") ||
                                k.equals("executionContextsForPreRemove") || k.equals("executionContextsForPreStop") ||
                                k.equals("executionContextsSystem")) {
                            List<ExecutionContext> list = null;
                            if (k.equals("executionContextsForPostInstall")) {
                                list = c.getExecutionContextsForPostInstall();
                            } else if (k.equals("executionContextsForStart")) {
                                list = c.getExecutionContextsForStart();
                            } else if (k.equals("executionContextsForPreRemove")) {
                                list = c.getExecutionContextsForPreRemove();
                            } else if (k.equals("executionContextsForPreStop")) {
                                list = c.getExecutionContextsForPreStop();
                            } else if (k.equals("executionContextsSystem")) {
                                list = c.getExecutionContextsSystem();
                            }
                            // Each of the five context lists is reconciled the same way, with ids
                            // resolved through the local execution context service.
                            value = ValueUtils.careSetList(list, value != null ? (List<Long>) value : null,
                                    id -> executionContextServiceLocal.findOneDAO(id).orElse(null));
                        }
                        return value;
                    });
                }).orElse(application);

        logger.debug("stop update");

        return result;
    }

    /**
     * The order of steps matters: children first, then pre-remove contexts, stop, uninstall of
     * change elements, soft removal, and finally removal of containers left empty. A bean already
     * marked removed, or one whose entity is gone, is returned unchanged.
     */
    @Override
    public ApplicationBean remove(ApplicationBean applicationBean) {
        logger.debug("start remove");

        ValidateUtilsServiceImpl.checkMainMin(applicationBean, "application");

        if(applicationBean.getRemove() != null)
            return applicationBean;

        Optional<Application> optionalApplicationDAO = findOneDAO(applicationBean.getId());
        if (optionalApplicationDAO.isEmpty()) {
            return applicationBean;
        } else {
            Application application = optionalApplicationDAO.get();

            // The list is copied because each child removal changes the cached "find" list being
            // iterated.
            new ArrayList<>(find(applicationBean)).forEach(this::remove);

            // Pre-remove contexts not themselves removed are sent as EXECUTE commands through
            // executeSync, while install uses execute. A context or configuration that does not
            // resolve makes get() throw out of remove before anything is stopped.
            executionThreadService.executeSync(application.getExecutionContextsForPreRemove().stream()
                    .filter(ec -> ec.getRemove() == null)
                    .map(ec -> processor.getCommandService().build(moduleConfigurationService.findOne(ec.getConfiguration().getId()).get(),
                            CommandType.EXECUTE, executionContextService.findOne(ec.getId()).get()))
                    .collect(Collectors.toList()), null, application.getId(), null);

            // Here stopAll is called with async false, while update calls it with true.
            stopAll(applicationBean, false);

            ApplicationBean applicationBeanTmp = applicationBean;
            // applicationBeanTmp exists because applicationBean is reassigned below, and a lambda
            // needs an effectively final variable.
            applicationChangeElementsService.find(applicationBean).forEach(ce ->
                    uninstallChangeElement(applicationBeanTmp, ce));

            // Containers holding this application's configurations are collected before it is
            // marked removed. The application's own container is added so it is checked for
            // emptiness too.
            List<IModuleConfigurationBean> moduleConfigurations = moduleConfigurationService.find(applicationBean);
            List<Long> containers = moduleConfigurations.stream().map(IModuleConfigurationBean::getContainerId).distinct().collect(Collectors.toList());
            // From here on, applicationBean refers to the soft-removed copy; its container id is
            // still the one the application lived in.
            applicationBean = removeSimple(applicationBean, application);
            if(!containers.contains(applicationBean.getContainerId())){
                containers.add(applicationBean.getContainerId());
            }

            // Each gathered container that still resolves and passes isEmpty is removed through
            // the container service.
            containers.stream()
                    .map(id -> containerService.findOne(id).orElse(null))
                    .filter(Objects::nonNull)
                    .filter(this::isEmpty)
                    .forEach(containerService::remove);
        }

        logger.debug("stop remove");

        return applicationBean;
    }

    /**
     * A container is empty only if it has no configurations and no applications, and all its child
     * containers are empty, checked recursively.
     */
    private boolean isEmpty(IContainerBean containerBean){
        // A container holding any module configuration is not empty.
        if(!moduleConfigurationService.find(containerBean).isEmpty()){
            return false;
        }
        if(!find(containerBean).isEmpty()){
            return false;
        }
        // Child containers are re-read with findOne(...).get() before the recursive check, so a
        // child that no longer resolves throws. With no children, allMatch gives true.
        return containerService.find(containerBean).stream()
                .map(c -> containerService.findOne(c.getId()).get())
                .allMatch(this::isEmpty);
    }

    private ApplicationBean removeSimple(ApplicationBean applicationBean, Application application){
        // The removal date is set and the name gets a random suffix, for example "app" becomes
        // "app-" followed by a UUID. The bean leaves every cache key, and the remove event carries
        // the changed copy.
        ApplicationBean applicationBeanCopy = applicationBean.getCopyForChange();
        // The name is taken from the stored entity, not from the bean.
        applicationBeanCopy.setName(application.getName() + "-" + UUID.randomUUID().toString());
        applicationBeanCopy.setRemove(new Date());
        // saveChanges gets no value converter here, unlike in update.
        ApplicationBean result = applicationBeanCopy.saveChanges(application, o -> {
            Application applicationTmp = applicationRepository.save((Application) o);
            ApplicationBean resultTmp = build(applicationTmp);
            clearCache(resultTmp);
            // The event is published only after the save and clearCache have run, so listeners see
            // the application already gone from the cache.
            processor.getEventService().publishEvent(new ApplicationRemoveEvent(applicationBeanCopy));
            return resultTmp;
        }, null);
        return result;
    }

    /**
     * Refuses during shutdown or when there are no start contexts; otherwise hands the application
     * to the dynamic service and returns the id it gives back. Readiness is not checked here.
     */
    @Override
    public Long start(ApplicationBean application) {
        logger.info("Start application {}", application.getName());

        // Once prepareForClose has set this flag, every new start is refused until restart.
        if(prepareToStop){
            throw new MainException("system go to stop");
        }

        // An application with no start contexts has nothing to execute, so it is rejected before
        // reaching the dynamic service.
        if (!isExecutable(application)) {
            throw new ArgumentException("not executable");
        }

        Long result = applicationDynamicService.execute(application);

        logger.debug("stop start");

        return result;
    }

    @Override
    public boolean isExecutable(ApplicationBean application) {
        // Only the start context list is checked, not readiness; getAllExecutable combines both
        // tests.
        return CollectionUtils.isNotEmpty(application.getExecutionContextsForStart());
    }

    /**
     * Beans are built straight from repository entities, so the cache is not consulted, and
     * readiness is not checked before each start.
     */
    public void startAllAutoStartUp(){
        // A start that throws ends the loop, and the remaining auto-start applications are not
        // started.
        findAllAutoStartUp().stream().map(this::build).forEach(this::start);
    }

    @Override
    public void stop(ApplicationBean application, Long id, boolean async) {
        // Stopping an application that is not executing is a no-op, so both stop methods are safe
        // to call unconditionally.
        if(!applicationDynamicService.isExecute(application)){
            return;
        }
        logger.info("Stop application {}", application.getName());
        // id and async are forwarded unchanged to the dynamic service.
        applicationDynamicService.stop(application, id, async);

        logger.debug("stop stop");
    }

    /**
     * Stops every running instance through the dynamic service. update calls it with async true,
     * remove with false.
     */
    @Override
    public void stopAll(ApplicationBean application, boolean async) {
        if(!applicationDynamicService.isExecute(application)){
            return;
        }
        logger.info("Stop all application {}", application.getName());
        applicationDynamicService.stopAll(application, async);

        logger.debug("stop stopAll");
    }

    @Override
    public boolean isExecute(IApplicationBean application) {
        return applicationDynamicService.isExecute(application);
    }

    @Override
    public boolean isExecute(ApplicationBean application, Long id) {
        return applicationDynamicService.isExecute(application, id);
    }

    @Override
    public void clean() {
        logger.debug("start clean");

        // Only reopens the repository. The cache here is not cleared.
        applicationRepository.reopenDB();

        logger.debug("stop clean");
    }

    @Override
    public void sync() {
        logger.debug("start sync");
        // Any Throwable, including Errors, is logged and not rethrown.
        try {
            applicationRepository.sync();
        } catch (Throwable e) {
            logger.warn(ValueUtils.getStackTraceAsString(e));
        }
        logger.debug("stop sync");
    }

    /**
     * Resolves a path of application names from the roots downward. A path containing "::" is
     * split on it; any other path is split by NameUtils.getPath. For "a::b", the root named "a" is
     * found, then its child named "b".
     */
    @Override
    public Optional<ApplicationBean> findByPath(String path, String ver) {
        ValidateUtilsServiceImpl.checkString(path, "path");

        ApplicationBean application = null;
        List<String> applicationNames = path.contains("::") ?
                (ru.garmebex.processor.other.utils.StringUtils.isNotBlank(path) ? Arrays.asList(path.split("::")) : Collections.emptyList()) :
                NameUtils.getPath(path);
        for (String applicationName : applicationNames) {
            if (application == null) {
                application = findRootByName(applicationName).orElse(null);
            } else {
                application = find(application).stream()
                        .filter(a -> a.getName().equals(applicationName))
                        .findAny()
                        .orElse(null);
            }

            if (application == null) {
                // A missing segment stops the walk and leaves the result empty.
                break;
            }
        }
        if (application != null) {
            // ver acts as a minimum. A found application whose version compares lower is
            // discarded.
            if (StringUtils.isNotBlank(ver)) {
                if (VersionUtils.versionCompare(application.getVer(), ver) < 0) {
                    application = null;
                }
            }
        }

        return Optional.ofNullable(application);
    }

    /**
     * Builds a dot-separated path from the root down: for root "a" with child "b", genPath of b
     * gives "a.b". An id that findOne cannot resolve, such as a soft-removed application, gives an
     * empty string.
     */
    @Override
    public String genPath(IApplicationBean applicationBean) {
        if(applicationBean == null){
            throw new ArgumentException();
        }
        LinkedList<String> list = new LinkedList<>();
        IApplicationBean application = findOne(applicationBean.getId()).orElse(null);
        while (application != null) {
            list.add(application.getName());
            // Each step reaches the parent through the cache. A parent that no longer resolves
            // ends the walk, so the path starts from the last application found.
            application = application.getParentId() != null ? findOne(application.getParentId()).orElse(null) : null;
        }
        Collections.reverse(list);
        return StringUtils.join(list, ".");
    }

    public void prepareForClose() {
        // The flag is set before stopping so no application can be started while the running ones
        // are being stopped.
        prepareToStop = true;
        // Only applications that pass isReady are stopped, each with async true.
        getAllWork().forEach(a -> stopAll(a, true));
    }

    /**
     * Soft-removes each application directly in the container through removeSimple alone. Unlike
     * remove, no child cascade, pre-remove contexts, stop or change element uninstall run here.
     * The list is copied because clearCache edits the cached container list while it is being
     * iterated.
     */
    @Override
    public void handleContainerRemove(ContainerRemoveEvent event) {
        new ArrayList<>(find(event.getContainerBean()))
                .forEach(a -> removeSimple(a, findOneDAO(a.getId()).get()));
    }

    @Override
    public void markChanged(ApplicationBean applicationBean) {
        // Passes only the id on to the repository.
        applicationRepository.markChanged(applicationBean.getId());
    }

    /**
     * Rebuilds the cached bean of each application whose post-install, start, pre-stop or
     * pre-remove list contains the removed context id. The entity is read straight from the
     * repository and passed through updateCache with update true.
     */
    @Override
    public void handleExecutionContextRemove(ExecutionContextRemoveEvent executionContextRemoveEvent) {
        Long id = executionContextRemoveEvent.getExecutionContextBean().getId();
        getAll().stream()
                .filter(a -> a.getExecutionContextsForPostInstall().contains(id) ||
                        a.getExecutionContextsForStart().contains(id) ||
                        a.getExecutionContextsForPreStop().contains(id) ||
                        a.getExecutionContextsForPreRemove().contains(id))
                .map(a -> applicationRepository.findOne(a.getId()))
                .forEach(a -> updateCache(build(a), true, true, null));
    }

    public void updateApplications() {
        applicationDynamicService.updateApplications();
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
