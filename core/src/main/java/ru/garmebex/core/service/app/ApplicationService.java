/*
 * Declares the application service: loading and lifecycle, lookups by container, parent, name or
 * path, the change-element install steps, create, update and remove, and starting and stopping
 * executions. It also declares the handlers that EventServiceImpl calls when a container or
 * execution context is removed. The constant strings are cache keys for the bean lookups.
 * markChanged is the hook that ApplicationChangeElementsServiceImpl calls after it creates or
 * updates a change element.
 */
package ru.garmebex.core.service.app;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationChangeElementBean;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ExecutionContextRemoveEvent;

public interface ApplicationService extends ApplicationExtTools {

    /**
     * Cache key names for the bean lookups; CACHE_METHOD_NAME_findChilds has the value "find".
     */
    String CACHE_METHOD_NAME_getAll = "getAll";
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_getAllRoot = "getAllRoot";
    String CACHE_METHOD_NAME_findChilds = "find";
    String CACHE_METHOD_NAME_findByContainer = "findByContainer";

    /**
     * Three lifecycle steps are declared: init, initEnd and stop.
     */
    void init();
    void initEnd();
    void stop();

    List<ApplicationBean> getAll();
    List<Application> getAllDAO();
    List<ApplicationBean> getAllWork();

    List<ApplicationBean> getAllRoot();
    List<ApplicationBean> getAllExecutable();

    Optional<ApplicationBean> findOne(Long id);

    Optional<Application> findOneDAO(Long id);


    Optional<ApplicationBean> findRootByName(String name);
    List<ApplicationBean> find(IContainerBean container);
    List<ApplicationBean> findIncludeParents(IContainerBean container);
    List<ApplicationBean> findAllDescendants(ApplicationBean application);

    boolean isReady(IApplicationBean application);

    /**
     * The boolean selects whether applying the change element also writes it to the database.
     */
    void installChangeElement(ApplicationBean application, boolean saveChangesToDB, ApplicationChangeElementBean changeElement);
    void uninstallChangeElement(ApplicationBean application, ApplicationChangeElementBean changeElement);
    /**
     * includeDescendants extends the install to the applications below the given one.
     */
    void install(ApplicationBean application, boolean includeDescendants);

    /**
     * Takes every field of a new application at once, including the five lists of execution
     * contexts and the icon bytes.
     */
    ApplicationBean create(IContainerBean container, ApplicationBean parent,
                           String name, String version, OsType osType, ArchType archType, String executable, String startCommand, String stopCommand, String description, Date expiryDate, Boolean enable, Boolean autoStart,
                           List<IExecutionContextBean> executionContexts, List<IExecutionContextBean> startContexts, List<IExecutionContextBean> stopContexts, List<IExecutionContextBean> restartContexts, List<IExecutionContextBean> pauseContexts, Boolean executableFlag,
                           byte[] icon);
    ApplicationBean update(ApplicationBean application);
    ApplicationBean remove(ApplicationBean application);

    /**
     * Returns a Long, the same type as the executionId that stop and isExecute take.
     */
    Long start(ApplicationBean application);
    boolean isExecutable(ApplicationBean application);


    /**
     * executionId selects the run to stop; includeDescendants extends the stop to child
     * applications.
     */
    void stop(ApplicationBean application, Long executionId, boolean includeDescendants);
    List<ApplicationBean> find(ApplicationBean application);
    void stopAll(ApplicationBean application, boolean includeDescendants);

    boolean isExecute(ApplicationBean application, Long executionId);

    Optional<ApplicationBean> findByPath(String containerPath, String appName);

    /**
     * Called by EventServiceImpl.publishEvent when a container is removed, after the shape service
     * has handled the event.
     */
    void handleContainerRemove(ContainerRemoveEvent event);

    /**
     * Called by ApplicationChangeElementsServiceImpl whenever a change element of app is created
     * or updated.
     */
    void markChanged(ApplicationBean app);

    void clean();
    void sync();

    /**
     * Called by EventServiceImpl.publishEvent for ExecutionContextRemoveEvent.
     */
    void handleExecutionContextRemove(ExecutionContextRemoveEvent event);

    void setNickName(String nickName);
}
