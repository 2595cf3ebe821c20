/*
 * Declares the container service: init and stop, raw entity lookups, clean and sync, plus the
 * container operations it inherits from ContainerExtTools.
 */
package ru.garmebex.core.service;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.processor.ext.ContainerExtTools;

public interface ContainerService extends ContainerExtTools {

    void init();
    void stop();

    List<Container> getAllDAO();
    Optional<Container> findOneDAO(Long id);

    void clean();
    void sync();

}
