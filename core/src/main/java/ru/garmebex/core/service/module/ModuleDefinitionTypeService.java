/*
 * Contract for the module definition type cache service. The two constants are the key names the
 * implementation uses for its per-id entries and its per-name list entries.
 */
package ru.garmebex.core.service.module;

import java.util.Optional;

import ru.garmebex.core.dto.bean.module.type.ModuleDefinitionTypeBean;
import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionType;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;

public interface ModuleDefinitionTypeService extends ModuleDefinitionTypeExtTools {

    /**
     * These are also the names of the lookup methods whose results are cached under them.
     */
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_find = "find";

    void init();

    Optional<ModuleDefinitionTypeBean> findOne(Long id);

    Optional<ModuleDefinitionType> findOneDAO(Long id);

    void updateCache(IModuleDefinitionBean moduleDefinition);

    void removeFor(IModuleDefinitionBean moduleDefinition);
}
