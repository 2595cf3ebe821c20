/*
 * Contract for running applications as tracked executors: execute starts one and returns its
 * executor id, and the other methods query, list, stop or drop executors per application, or
 * refresh their states.
 */
package ru.garmebex.core.service.execution.dynamic.application;

import java.util.List;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.processor.dto.IIdGet;

public interface ApplicationDynamicService {
    String DYNAMIC_BEAN_NAME = "ApplicationDynamic";

    Long execute(ApplicationBean applicationBean);

    boolean isExecute(IIdGet application);

    boolean isExecute(IIdGet application, Long id);

    List<Long> find(IIdGet application);

    void stop(IIdGet application, Long id, boolean async);

    void stopAll(IIdGet application, boolean async);

    void delete(IIdGet application, Long id);

    void updateApplications();
}
