/*
 * Declares lookup, save and delete operations for Message entities by numeric id, by code, and by
 * code together with locale.
 */
package ru.garmebex.core.dao2.utils;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.utils.Message;

public interface MessageRepositoryLocal {
    Message findOne(Long id);
    Optional<Message> findByCodeAndLocale(String code, String locale);

    List<Message> findByCode(String code);

    Message save(Message entity);

    void delete(Long id);

    void delete(Message entity);
}
