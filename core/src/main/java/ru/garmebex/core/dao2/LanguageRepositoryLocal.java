/*
 * Contract for the language store, shaped like the container store: lookups by id and by container
 * id, save and delete, id allocation, and lifecycle calls, where init takes the containers keyed
 * by id.
 */
package ru.garmebex.core.dao2;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.Language;

public interface LanguageRepositoryLocal {

    Language findOne(Long id);

    List<Language> findAll();

    Optional<Language> findByContainerId(Long containerId);

    Language save(Language entity);

    void delete(Long id);

    void delete(Language entity);

    void init(Map<Long, Container> containers);

    void sync();

    void stop();

    long getNewId();

    void reopenDB();
}
