/*
 * Keeps the change elements of applications in a repository and mirrors them in an in-memory
 * cache. The cache has one entry per element for findOne and one list per application for find.
 * init() rebuilds the cache from the repository and sets the id counter, and
 * init(ApplicationService) must be called before create or update, which use that service. New ids
 * come from the local counter rather than from the repository. Create and update mark the owning
 * application as changed; remove deletes the row and drops it from the cache.
 */
package ru.garmebex.core.service.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.app.ApplicationChangeElementRepositoryLocal;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationChangeElementBean;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.app.ApplicationChangeElement;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;

public class ApplicationChangeElementsServiceImpl implements ApplicationChangeElementsService {

    private final Logger logger = LogManager.getLogger(getClass());
    private final ApplicationChangeElementRepositoryLocal applicationChangeElementRepository;
    /**
     * The key strings are built by CacheUtils from the method-name constants and the id or
     * application id. A ConcurrentHashMap is used, so concurrent callers share one map.
     */
    private final Map<String, Object> cache;
    /**
     * Set by init(ApplicationService), not by the constructor; until then create and update fail
     * with a null reference.
     */
    private ApplicationService applicationService;
    /**
     * Holds the largest id seen; each create takes the next value.
     */
    private final AtomicLong lastId;

    public ApplicationChangeElementsServiceImpl(ApplicationChangeElementRepositoryLocal applicationChangeElementRepository){
        this.applicationChangeElementRepository = applicationChangeElementRepository;
        cache = new ConcurrentHashMap<>();
        lastId = new AtomicLong(0L);
    }

    public void init(ApplicationService applicationService){
        this.applicationService = applicationService;
    }


    @Override
    public void init() {
        cache.clear();
        List<ApplicationChangeElementBean> all = new ArrayList<>(getAll());
        cache.clear();
        all.forEach(o -> updateCache(o, false,  true, null));
        lastId.set(all.stream().mapToLong(ApplicationChangeElementBean::getId).max().orElse(0L));
    }


    private List<ApplicationChangeElementBean> getAll() {
        return applicationChangeElementRepository.findAll().stream().map(this::build).collect(Collectors.toList());
    }


    private void updateCache(ApplicationChangeElementBean obj, boolean update, boolean useRollback, ApplicationBean forMark){
        // Stores the element under its own id and puts it into the cached list of its application;
        // the update flag is passed on to CacheUtils for the list.
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_find, obj.getApplicationId());
        // Only calls that pass an application mark it changed; init passes null, so loading never
        // marks anything.
        if(forMark != null) {
            applicationService.markChanged(forMark);
        }
    }

    private void clearCache(ApplicationChangeElementBean obj){
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_find, obj.getApplicationId());
    }

    @Override
    public Optional<ApplicationChangeElementBean> findOne(Long id) {
        // Returns the cached Optional for this id, building it from the repository through
        // findOneDAO when CacheUtils has none.
        return (Optional<ApplicationChangeElementBean>)CacheUtils.getOrCreate(cache, () ->
                findOneDAO(id).map(this::build), CACHE_METHOD_NAME_findOne, id);
    }

    private ApplicationChangeElementBean build(ApplicationChangeElement applicationChangeElement){
        return new ApplicationChangeElementBean(applicationChangeElement);
    }

    @Override
    public Optional<ApplicationChangeElement> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);

        ApplicationChangeElement applicationChangeElement = applicationChangeElementRepository.findOne(id);
        return Optional.ofNullable(applicationChangeElement);
    }

    @Override
    public List<ApplicationChangeElementBean> find(ApplicationBean application) {
        // The application is validated before its id is used as the cache key for its element
        // list.
        ValidateUtilsServiceImpl.checkMainMin(application, "application");

        return CacheUtils.getOrCreateAsArrayList(cache,
                () -> findDAO(application.getId()).stream().map(this::build).collect(Collectors.toList()),
                CACHE_METHOD_NAME_find, application.getId());
    }

    @Override
    public List<ApplicationChangeElement> findDAO(Long applicationId) {
        ValidateUtilsServiceImpl.checkId(applicationId);

        return applicationChangeElementRepository.findByApplicationId(applicationId);
    }

    @Override
    public ApplicationChangeElementBean create(ApplicationBean application, ChangeElementType type, ChangeElementAction action, Long targetId, Integer position, String value) {
        logger.debug("start create");

        ValidateUtilsServiceImpl.checkMainMin(application, "application");
        ValidateUtilsServiceImpl.checkObject(type, "type");
        ValidateUtilsServiceImpl.checkObject(action, "action");
        ValidateUtilsServiceImpl.checkObject(targetId, "targetId");

        // The id comes from lastId, not from the repository. get() throws if the application id
        // does not resolve to an entity.
        ApplicationChangeElement applicationChangeElement = new ApplicationChangeElement(lastId.incrementAndGet(), applicationService.findOneDAO(application.getId()).get(), type, action, targetId, position, value, null);
        applicationChangeElement = applicationChangeElementRepository.save(applicationChangeElement);

        ApplicationChangeElementBean applicationChangeElementBean = build(applicationChangeElement);

        // The new element goes into both caches, and the application is marked changed.
        updateCache(applicationChangeElementBean, false,  true, application);

        logger.debug("stop create");
        return applicationChangeElementBean;
    }

    @Override
    public ApplicationChangeElementBean update(ApplicationChangeElementBean applicationChangeElement) {
        logger.debug("start update");

        ValidateUtilsServiceImpl.checkMainMin(applicationChangeElement, "applicationChangeElement");

        ApplicationChangeElementBean result = findOneDAO(applicationChangeElement.getId())
                .map(ace -> ((ApplicationChangeElementBean)applicationChangeElement).saveChanges(ace, o ->{
                    ApplicationChangeElement aceTmp = applicationChangeElementRepository.save((ApplicationChangeElement) o);
                    ApplicationChangeElementBean resultTmp = build(aceTmp);
                    updateCache(resultTmp, true,  true, applicationService.findOne(applicationChangeElement.getApplicationId()).get());
                    return resultTmp;
                }, null)).orElse(applicationChangeElement);

        logger.debug("stop update");
        return result;
    }

    @Override
    public ApplicationChangeElementBean remove(ApplicationChangeElementBean applicationChangeElement) {
        logger.debug("start remove");

        ValidateUtilsServiceImpl.checkMainMin(applicationChangeElement, "applicationChangeElement");

        // The delete is a hard delete: the row is deleted and both cache entries are dropped.
        // Unlike create and update, this path does not call markChanged.
        ApplicationChangeElementBean result = findOneDAO(applicationChangeElement.getId())
                .map(ace ->{
                    applicationChangeElementRepository.delete(ace);
                    ApplicationChangeElementBean resultTmp = build(ace);
                    clearCache(resultTmp);
                    return resultTmp;
                }).orElse(applicationChangeElement);

        logger.debug("stop remove");
        return result;
    }
}
