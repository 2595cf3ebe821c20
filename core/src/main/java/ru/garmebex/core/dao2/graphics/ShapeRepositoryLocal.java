/*
 * Declares storage for Shape entities keyed by Long ids: lookups by id and by container, save and
 * delete, a new-id source, and the lifecycle calls init, sync, stop and reopenDB. init receives
 * containers, module configurations and applications as maps keyed by id.
 */
package ru.garmebex.core.dao2.graphics;

import java.util.List;
import java.util.Map;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.app.Application;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.graphics.Shape;

public interface ShapeRepositoryLocal {
    Shape findOne(Long id);

    List<Shape> findAll();

    List<Shape> findByContainerId(Long containerId);

    Shape save(Shape entity);

    void delete(Long id);

    void delete(Shape entity);

    void init(Map<Long, Container> containers, Map<Long, ModuleConfiguration> moduleConfigurations, Map<Long, Application> applications);

    void sync();

    void stop();

    long getNewId();

    void reopenDB();
}
