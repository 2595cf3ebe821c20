/*
 * Declares the service for the change elements of an application: lookups by id and by
 * application, in bean and entity form, and create, update and remove. The bean methods are the
 * ones backed by a cache.
 */
package ru.garmebex.core.service.app;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationChangeElementBean;
import ru.garmebex.core.dto.entity.app.ApplicationChangeElement;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;

public interface ApplicationChangeElementsService {

    /**
     * Key names that the implementation passes to CacheUtils, one for findOne entries and one for
     * the per-application find lists.
     */
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_find = "find";

    void init();

    Optional<ApplicationChangeElementBean> findOne(Long id);
    Optional<ApplicationChangeElement> findOneDAO(Long id);

    List<ApplicationChangeElementBean> find(ApplicationBean application);
    List<ApplicationChangeElement> findDAO(Long applicationId);

    /**
     * targetId, type and action are required; position and value may be null.
     */
    ApplicationChangeElementBean create(ApplicationBean application, ChangeElementType type, ChangeElementAction action, Long targetId, Integer position, String value);
    ApplicationChangeElementBean update(ApplicationChangeElementBean applicationChangeElement);
    ApplicationChangeElementBean remove(ApplicationChangeElementBean applicationChangeElement);


}
