/*
 * Declares storage for module definition examples keyed by Long id. It lists entries whose remove
 * mark is unset, filters them by module definition name, and offers removeAll.
 */
package ru.garmebex.core.dao2.module.example;

import java.util.List;

import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExample;

public interface ModuleDefinitionExampleRepositoryLocal {
    ModuleDefinitionExample findOne(Long id);

    List<ModuleDefinitionExample> findAll();

    List<ModuleDefinitionExample> findAllByRemoveIsNull();

    List<ModuleDefinitionExample> findAllByModuleDefinitionNameAndRemoveIsNull(String moduleDefinitionId);

    ModuleDefinitionExample save(ModuleDefinitionExample entity);

    void delete(Long id);

    void delete(ModuleDefinitionExample entity);

    void removeAll();
}
