/*
 * Read-only lookup of setting definitions, by id or by module.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;

/**
 * The settings the installed modules define.
 */
public interface ModuleDefinitionSettingExtTools {
    /**
     * Empty when no definition has the id.
     */
    Optional<IModuleDefinitionSettingBean> findOne(Long id);

    List<IModuleDefinitionSettingBean> find(IModuleDefinitionBean moduleDefinition);
}
