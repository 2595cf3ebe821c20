/*
 * Manages application settings: it loads and validates them through the repository, wraps them in
 * beans, and keeps them in an in-memory map. The map has two kinds of entries: a per-id Optional
 * under key ("findOne", id) and a per-application list under key ("find", applicationId). init()
 * must be called with the ApplicationService before create or update, and the no-argument init()
 * fills the cache and seeds the id counter. Create, update and remove write through the repository
 * and then refresh or evict both cache entries. Create and update also mark the owning application
 * as changed.
 */
package ru.garmebex.core.service.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.app.ApplicationSettingRepositoryLocal;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationSettingBean;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.app.ApplicationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.core.other.utils.CommonStrings;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.core.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.core.service.execution.ExecutionContextService;
import ru.garmebex.core.service.utils.MessageService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.remote.api.enumeration.ApplicationSettingType;

public class ApplicationSettingsServiceImpl implements ApplicationSettingsService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ApplicationSettingRepositoryLocal repository;
    private final MessageService messageService;
    /**
     * Shared lookup cache keyed by Object[] tuples whose first element is the method name and
     * whose second is an id. It is a ConcurrentHashMap, so concurrent callers can read and fill
     * it.
     */
    private final Map<String, Object> cache;
    private final ModuleConfigurationService moduleConfigurationService;
    private final ModuleConfigurationSettingService moduleConfigurationSettingService;
    private final ModuleConfigurationVariableService moduleConfigurationVariableService;
    private final ExecutionContextService executionContextService;
    private ApplicationService applicationService;
    /**
     * Holds the highest id handed out so far; create() takes the next id from here rather than
     * from the repository.
     */
    private final AtomicLong lastId;

    public ApplicationSettingsServiceImpl(ApplicationSettingRepositoryLocal repository,
                                          MessageService messageService,
                                          ModuleConfigurationService moduleConfigurationService,
                                          ModuleConfigurationSettingService moduleConfigurationSettingService,
                                          ModuleConfigurationVariableService moduleConfigurationVariableService,
                                          ExecutionContextService executionContextService) {
        this.repository = repository;
        this.messageService = messageService;
        this.cache = new ConcurrentHashMap<>();
        this.moduleConfigurationService = moduleConfigurationService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.executionContextService = executionContextService;
        this.lastId = new AtomicLong(0);
    }

    /**
     * Setter injection of the application service. It is required before create(), update() or any
     * cache refresh that marks an application, because those calls dereference this field.
     */
    public void init(ApplicationService applicationService) {
        this.applicationService = applicationService;
    }

    /**
     * Rebuilds the cache from every stored setting and then seeds lastId with the maximum id. For
     * example, stored ids 3 and 7 give lastId 7, so the next create() uses id 8. With no rows the
     * counter starts at 0 and the first id is 1.
     */
    @Override
    public void init() {
        cache.clear();
        List<ApplicationSettingBean> all = new ArrayList<>(getAll());
        cache.clear();
        // forMark is null here, so a bulk reload marks no application as changed.
        all.forEach(o -> updateCache(o, false, true, null));
        lastId.set(all.stream().mapToLong(ApplicationSettingBean::getId).max().orElse(0));
    }

    private List<ApplicationSettingBean> getAll() {
        return repository.findAll().stream().map(this::build).collect(Collectors.toList());
    }

    /**
     * Writes the bean under its findOne key and adds it to, or replaces it in, its application's
     * find list, depending on update. When forMark is non-null, the owning application is also
     * flagged as changed.
     */
    private void updateCache(ApplicationSettingBean obj, boolean update, boolean useRollback, ApplicationBean forMark) {
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), new Object[]{"findOne", obj.getId()});
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, new Object[]{"find", obj.getApplicationId()});
        if (forMark != null) {
            applicationService.markChanged(forMark);
        }
    }

    private void clearCache(ApplicationSettingBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(cache, new Object[]{"findOne", obj.getId()});
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, new Object[]{"find", obj.getApplicationId()});
    }

    @Override
    public Optional<ApplicationSettingBean> findOne(Long id) {
        // Returns the cached Optional for this id, or loads and caches it on first use. An absent
        // row is cached as an empty Optional too.
        return (Optional) CacheUtils.getOrCreate(cache, () -> this.findOneDAO(id).map(this::build), new Object[]{"findOne", id});
    }

    private ApplicationSettingBean build(ApplicationSetting obj) {
        return new ApplicationSettingBean(obj);
    }

    @Override
    public Optional<ApplicationSetting> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        ApplicationSetting obj = this.repository.findOne(id);
        return Optional.ofNullable(obj);
    }

    @Override
    public List<ApplicationSettingBean> find(ApplicationBean application) {
        ValidateUtilsServiceImpl.checkMainMin(application, "application");
        // The per-application list is built once from the repository and then served from the
        // cache. create(), update() and remove() keep it current through updateCache and
        // clearCache.
        return CacheUtils.getOrCreateAsArrayList(cache, () -> findDAO(application.getId()).stream().map(this::build).collect(Collectors.toList()), new Object[]{"find", application.getId()});
    }

    @Override
    public List<ApplicationSetting> findDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        return repository.findByApplicationId(id);
    }

    @Override
    public ApplicationSettingBean create(ApplicationBean application, String name, ApplicationSettingType type, ModuleConfigurationSetting setting, ModuleConfigurationVariable variable, ModuleConfiguration configuration, Boolean transients, Boolean visible, ExecutionContext ecForExec, Boolean withMessages) {
        logger.debug("start create");
        ValidateUtilsServiceImpl.checkMainMin(application, "application");
        ValidateUtilsServiceImpl.checkObject(name, "name");
        // At least one of setting, variable or configuration must be given; otherwise the call
        // fails with ArgumentException.
        if (setting == null && variable == null && configuration == null) {
            throw new ArgumentException(new String[]{"setting"});
        }
        // Names must be unique within one application. The check runs against the cached find
        // list, so it sees settings added through this service.
        if (find(application).stream().anyMatch(s -> Objects.equals(s.getName(), name))) {
            throw new ArgumentException(new String[]{"name already exist"});
        }
        // Uses get() without a check, so an unknown application id throws NoSuchElementException
        // here.
        Application app = (Application) applicationService.findOneDAO(application.getId()).get();
        ApplicationSetting obj = new ApplicationSetting(lastId.incrementAndGet(), app, name, type, setting, variable, configuration, transients, visible, null, ecForExec);
        // withMessages is unboxed, so it must be non-null. Descriptions are copied only when a
        // setting is given.
        if (withMessages && setting != null) {
            String key = CommonStrings.constructMessageKeyForApplicationSettingDescription(obj);
            // Creates one message per locale of the setting's default description under a key
            // derived from the new entity. Each created message is then re-read as an entity; any
            // that cannot be found are dropped from the list.
            obj.setDescription(setting.getDefaultSetting().getDescription().stream()
                    .map(m -> messageService.create(key, m.getLocale(), m.getValue()))
                    .flatMap(m -> messageService.findOneDAO(m.getId()).stream())
                    .collect(Collectors.toList()));
        }
        obj = this.repository.save(obj);
        ApplicationSettingBean bean = build(obj);
        // update=false appends the new bean to the application's list, and passing the application
        // marks it changed.
        updateCache(bean, false, true, application);
        logger.debug("stop create");
        return bean;
    }

    @Override
    public ApplicationSettingBean update(ApplicationSettingBean obj) {
        logger.debug("start update");
        ValidateUtilsServiceImpl.checkMainMin(obj, "applicationSetting");
        // When no stored row has this id, nothing is saved and the caller's bean is returned as
        // is. Otherwise saveChanges applies the bean's changes to the entity, passing each changed
        // field through the converter below and the result through the saver.
        ApplicationSettingBean result = findOneDAO(obj.getId())
                .map(as -> (ApplicationSettingBean) obj.saveChanges(as, o -> {
                    // Saver: persists the changed entity, rebuilds the bean, replaces it in both
                    // cache entries and marks the owning application changed.
                    ApplicationSetting aceTmp = this.repository.save((ApplicationSetting) o);
                    ApplicationSettingBean resultTmp = build(aceTmp);
                    updateCache(resultTmp, true, true, (ApplicationBean) applicationService.findOne(obj.getApplicationId()).get());
                    return resultTmp;
                }, (k, v) -> {
                    Object value = v;
                    if (k.equals("setting")) {
                        if (value != null) {
                            value = moduleConfigurationSettingService.findOneDAO((Long) value).orElse(null);
                        }
                    } else if (k.equals("variable")) {
                        if (value != null) {
                            value = moduleConfigurationVariableService.findOneDAO((Long) value).orElse(null);
                        }
                    } else if (k.equals("configuration")) {
                        if (value != null) {
                            value = moduleConfigurationService.findOneDAO((Long) value).orElse(null);
                        }
                    } else if (k.equals("description")) {
                        // Merges the id list into the current description messages. An id with no
                        // stored message throws NotFindException and aborts the update.
                        value = ValueUtils.careSetList(as.getDescription(), value != null ? (List<Long>) value : null
                                , id -> (Message) messageService.findOneDAO(id).orElseThrow(() -> new NotFindException("Message")));
                    } else if (k.equals("ecForExec")) {
                        if (value != null) {
                            value = executionContextService.findOneDAO((Long) value).orElse(null);
                        }
                    }
                    return value;
                })).orElse(obj);
        logger.debug("stop update");
        return result;
    }

    @Override
    public ApplicationSettingBean remove(ApplicationSettingBean obj) {
        logger.debug("start remove");
        ValidateUtilsServiceImpl.checkMainMin(obj, "applicationSetting");
        // An id with no stored row leaves everything untouched and returns the caller's bean.
        ApplicationSettingBean result = findOneDAO(obj.getId())
                .map(ace -> {
                    this.repository.delete(ace);
                    // Message ids are taken from the caller's bean, not the stored entity. Ids
                    // that no longer resolve are skipped.
                    obj.getDescription().stream().flatMap(id -> messageService.findOne(id).stream()).forEach(messageService::delete);
                    ApplicationSettingBean resultTmp = build(ace);
                    // Evicts the findOne entry and removes the bean from its application's find
                    // list. No application is marked changed on removal.
                    clearCache(resultTmp);
                    return resultTmp;
                }).orElse(obj);
        logger.debug("stop remove");
        return result;
    }
}
