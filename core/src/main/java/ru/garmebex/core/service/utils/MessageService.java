/*
 * Contract for reading localized message entries by id, by code and by code with locale, for
 * resolving message text by code with optional format arguments, and for creating, updating and
 * deleting entries.
 */
package ru.garmebex.core.service.utils;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.core.dto.entity.utils.Message;

public interface MessageService {
    Optional<MessageBean> findOne(Long id);

    /**
     * Returns the stored entity instead of a bean.
     */
    Optional<Message> findOneDAO(Long id);

    Optional<MessageBean> findOne(String code, String locale);

    Optional<MessageBean> findOne(String code);

    Optional<MessageBean> findOneWithDefaultLocale(String code);

    String findOneMessage(String code);

    String findOneMessage(String code, Object... args);

    List<MessageBean> find(String code);

    MessageBean create(String code, String locale, String value);

    MessageBean update(MessageBean message);

    MessageBean delete(MessageBean message);
}
