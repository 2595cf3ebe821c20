/*
 * Keeps application executors in a two-level concurrent map from application id to executor id to
 * executor, with executor ids taken from one counter shared by all applications. execute refuses
 * to start an application that already has a working executor unless the application is
 * thread-safe, and create repeats that check under the instance lock. updateApplications polls
 * every executor and deletes those reporting completion, which is the only path in this class that
 * removes finished executors. Shutdown asks all executors to stop and keeps polling until the map
 * is empty. init must supply the service and processor before execute.
 */
package ru.garmebex.core.service.execution.dynamic.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.MapUtils;

public class ApplicationDynamicServiceImpl implements ApplicationDynamicService {
    private final Logger logger = LogManager.getLogger(getClass());
    private final Integer threadPeriod;
    private final Integer threadUpdatePeriod;
    private final Integer appUpdatePeriod;
    /**
     * delete drops an inner map once it is empty, and create and delete share the instance lock,
     * so a present application key means at least one executor is tracked.
     */
    private final Map<Long, Map<Long, ApplicationExecutor>> applicationDynamicMap;
    /**
     * Starts at 1, so executor ids are unique across all applications, not per application.
     */
    private final AtomicLong newId;
    private ApplicationService applicationService;
    private Processor processor;

    public ApplicationDynamicServiceImpl(Integer threadPeriod, Integer threadUpdatePeriod, Integer appUpdatePeriod) {
        this.threadPeriod = threadPeriod;
        this.threadUpdatePeriod = threadUpdatePeriod;
        this.appUpdatePeriod = appUpdatePeriod;
        applicationDynamicMap = new ConcurrentHashMap<>();
        newId = new AtomicLong(1);
    }

    public void init(ApplicationService applicationService, Processor processor) {
        this.applicationService = applicationService;
        this.processor = processor;
    }

    @PreDestroy
    public void onShutdown() {
        // This only raises stop flags; executors leave the map as later updateApplications calls
        // see them finished.
        applicationDynamicMap.values().parallelStream().forEach(e -> e.values().parallelStream().forEach(ApplicationExecutor::setNeedStop));
        // Blocks shutdown until every executor reports completion, sleeping appUpdatePeriod
        // milliseconds between polls; interrupts are swallowed and the loop goes on.
        while (!applicationDynamicMap.isEmpty()) {
            try {
                Thread.sleep(appUpdatePeriod);
            } catch (InterruptedException ignore) {
            }
            updateApplications();
        }
    }

    @Override
    public Long execute(ApplicationBean application) {
        // Unlocked fast check; create repeats it while holding the lock, so two concurrent callers
        // can't both pass it.
        if (isExecute(application) && !application.getThreadSafe()) throw new MainException("Application already execute");
        ApplicationExecutor applicationDynamic = create(application);
        return applicationDynamic.getId();
    }

    private synchronized ApplicationExecutor create(ApplicationBean application) {
        if (isExecute(application) && !application.getThreadSafe()) throw new MainException("Application already execute");
        ApplicationExecutor result = new ApplicationExecutor(applicationService, this, processor, appUpdatePeriod, threadUpdatePeriod, newId.getAndIncrement(), application);
        // The executor is started before it is registered, so an isExecute call in that window
        // does not see it yet.
        result.start();
        applicationDynamicMap.computeIfAbsent(application.getId(), k -> new ConcurrentHashMap<>()).put(result.getId(), result);
        return result;
    }

    @Override
    public boolean isExecute(IIdGet application) {
        Map<Long, ApplicationExecutor> map = applicationDynamicMap.get(application.getId());
        // No entry or an empty map counts as not running; otherwise one working executor is
        // enough.
        if (MapUtils.isEmpty(map)) return false;
        return map.values().stream().anyMatch(ApplicationExecutor::isWork);
    }

    @Override
    public boolean isExecute(IIdGet application, Long id) {
        ApplicationExecutor result = find(application, id);
        if (result == null) {
            return false;
        }
        return result.isWork();
    }

    private ApplicationExecutor find(IIdGet application, Long id) {
        Map<Long, ApplicationExecutor> map = applicationDynamicMap.get(application.getId());
        if (MapUtils.isNotEmpty(map)) return map.get(id);
        return null;
    }

    @Override
    public List<Long> find(IIdGet application) {
        Map<Long, ApplicationExecutor> map = applicationDynamicMap.get(application.getId());
        if (MapUtils.isNotEmpty(map)) return new ArrayList<>(map.keySet());
        // The raw EMPTY_LIST is immutable, while the non-empty branch returns a modifiable
        // snapshot of ids.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void stop(IIdGet application, Long id, boolean async) {
        ApplicationExecutor applicationDynamic = find(application, id);
        // Executors that are no longer working are skipped. async only sets the stop flag;
        // otherwise the executor's stop is called directly.
        if (applicationDynamic != null && applicationDynamic.isWork()) {
            if (async) {
                applicationDynamic.setNeedStop();
            } else {
                applicationDynamic.stop();
            }
        }
    }

    @Override
    public void stopAll(IIdGet application, boolean async) {
        Map<Long, ApplicationExecutor> map = applicationDynamicMap.get(application.getId());
        if (MapUtils.isNotEmpty(map)) {
            // Iterates a snapshot of the executors present at the call, so entries added or
            // removed meanwhile do not affect the loop.
            Map<Long, ApplicationExecutor> tmpMap = new HashMap<>(map);
            tmpMap.forEach((key, value) -> stop(application, key, async));
        }
    }

    @Override
    public synchronized void delete(IIdGet application, Long id) {
        Map<Long, ApplicationExecutor> map = applicationDynamicMap.get(application.getId());
        if (map != null) {
            map.remove(id);
            if (map.isEmpty()) {
                applicationDynamicMap.remove(application.getId());
            }
        }
    }

    @Override
    public void updateApplications() {
        // Snapshot of every executor, so delete can change the maps during the loop. Each executor
        // is updated first and removed only if it then reports isExecuted, so one still running
        // stays until a later call.
        new ArrayList<>(applicationDynamicMap.values().stream().flatMap(m -> m.values().stream()).collect(Collectors.toList())).forEach(t -> {
            t.update();
            if (t.isExecuted()) {
                delete(t.getApplication(), t.getId());
            }
        });
    }
}
