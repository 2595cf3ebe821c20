/*
 * Contract for the container store: lookups by id and by parent that skip removed entries, save
 * and delete, id allocation, and the lifecycle calls init, sync, stop and reopenDB.
 */
package ru.garmebex.core.dao2;

import java.util.List;

import ru.garmebex.core.dto.entity.Container;

public interface ContainerRepositoryLocal {

    Container findOne(Long id);

    List<Container> findAll();

    List<Container> findAllByParentIsNullAndRemoveIsNull();

    List<Container> findAllByParentAndRemoveIsNull(Container parent);

    Container save(Container entity);

    void delete(Long id);

    void delete(Container entity);

    void init();

    void sync();

    void stop();

    long getNewId();

    void reopenDB();
}
