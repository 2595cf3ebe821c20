/*
 * Lookup, save and delete operations for ApplicationChangeElement records, including fetching all
 * elements attached to one application id.
 */
package ru.garmebex.core.dao2.app;

import java.util.List;

import ru.garmebex.core.dto.entity.app.ApplicationChangeElement;

public interface ApplicationChangeElementRepositoryLocal {

    ApplicationChangeElement findOne(Long id);

    List<ApplicationChangeElement> findAll();

    List<ApplicationChangeElement> findByApplicationId(Long applicationId);

    ApplicationChangeElement save(ApplicationChangeElement entity);

    void delete(Long id);

    void delete(ApplicationChangeElement entity);
}
