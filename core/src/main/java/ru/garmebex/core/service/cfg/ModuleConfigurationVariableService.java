/*
 * Declares the variable service's startup load and its entity lookups (all, by configuration id,
 * by id), on top of the inherited extension tools. Three constants hold the method names find,
 * findOne and getLastChange.
 */
package ru.garmebex.core.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.processor.ext.ModuleConfigurationVariableExtTools;

public interface ModuleConfigurationVariableService  extends ModuleConfigurationVariableExtTools {

    String CACHE_METHOD_NAME_find = "find";
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_getLastChange = "getLastChange";

    void init();

    List<ModuleConfigurationVariable> getAllDAO();

    List<ModuleConfigurationVariable> findDAO(Long cfgId);

    Optional<ModuleConfigurationVariable> findOneDAO(Long id);
}
