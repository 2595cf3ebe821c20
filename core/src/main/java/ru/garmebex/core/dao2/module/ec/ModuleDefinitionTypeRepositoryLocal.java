/*
 * Declares storage for module definition types keyed by Long id. It lists entries without a remove
 * mark, queries them by module definition name, and has removeAll.
 */
package ru.garmebex.core.dao2.module.ec;

import java.util.List;

import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionType;

public interface ModuleDefinitionTypeRepositoryLocal {
    ModuleDefinitionType findOne(Long id);

    List<ModuleDefinitionType> findAll();

    List<ModuleDefinitionType> findAllByRemoveIsNull();

    List<ModuleDefinitionType> findAllByModuleDefinitionNameAndRemoveIsNull(String moduleDefinitionId);

    ModuleDefinitionType save(ModuleDefinitionType entity);

    void delete(Long id);

    void delete(ModuleDefinitionType entity);

    void removeAll();
}
