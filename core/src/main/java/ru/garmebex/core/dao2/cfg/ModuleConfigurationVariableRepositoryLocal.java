/*
 * Declares the operations for module configuration variables: lookup by id, listing all or by
 * configuration id and names, saving, deleting by id or entity, and issuing new ids.
 */
package ru.garmebex.core.dao2.cfg;

import java.util.List;

import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;

public interface ModuleConfigurationVariableRepositoryLocal {

    ModuleConfigurationVariable findOne(Long id);

    List<ModuleConfigurationVariable> findAll();

    List<ModuleConfigurationVariable> findByConfigurationId(Long cfgId);

    List<ModuleConfigurationVariable> findByConfigurationIdAndNames(Long cfgId, List<String> names);

    ModuleConfigurationVariable save(ModuleConfigurationVariable entity);

    void delete(Long id);

    void delete(ModuleConfigurationVariable entity);

    long getNewId();

}
