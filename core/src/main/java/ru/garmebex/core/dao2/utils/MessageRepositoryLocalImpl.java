/*
 * Keeps Message entities in a concurrent in-memory map keyed by id, and hands out ids from a
 * counter when an entity is first saved. Lookups by code scan every stored value. The code lookup
 * also prunes the store so that at most one message remains for each code and locale. Saving runs
 * the entity through the injected validation service before storing it, and deleting by id
 * resolves the entity first and then deletes it as an entity.
 */
package ru.garmebex.core.dao2.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.service.utils.ValidateUtilsService;

public class MessageRepositoryLocalImpl implements MessageRepositoryLocal {

    private final Logger logger = LogManager.getLogger(getClass());
    private final ValidateUtilsService validateUtilsService;
    private final Map<Long, Message> map;
    /**
     * Starts at zero, so the first generated id is 1; only entities that arrive without an id get
     * one.
     */
    private AtomicLong idGenerator;

    public MessageRepositoryLocalImpl(ValidateUtilsService validateUtilsService) {
        this.validateUtilsService = validateUtilsService;
        map = new ConcurrentHashMap<>();
        idGenerator = new AtomicLong();
    }

    @Override
    public Message findOne(Long id) {
        return map.get(id);
    }

    @Override
    public Optional<Message> findByCodeAndLocale(String code, String locale) {
        // Comparison uses Objects.equals, so a null locale matches stored messages with a null
        // locale; findAny gives empty when no message has that locale.
        return findByCode(code).stream()
                .filter(m -> Objects.equals(m.getLocale(), locale))
                .findAny();
    }

    @Override
    public List<Message> findByCode(String code) {
        List<Message> messages = this.map.values().stream().filter(m -> Objects.equals(m.getCode(), code)).collect(Collectors.toList());
        Map<String, Message> map = new HashMap<>();

        // When two stored messages share this code and locale, the one met later is deleted from
        // the store, not just skipped, so a plain lookup can shrink the map.
        messages.forEach(m -> {
            if (map.containsKey(m.getLocale())) {
                delete(m.getId());
            } else {
                map.put(m.getLocale(), m);
            }
        });


        return new ArrayList<>(map.values());
    }

    @Override
    public Message save(Message entity) {
        if (entity.getId() == null) {
            entity.setId(idGenerator.incrementAndGet());
        }

        validateUtilsService.checkObjectByValidator(entity);

        PropertyUtil.saveInMap(map, entity.getId(), entity);

        return entity;
    }

    @Override
    public void delete(Long id) {
        final Message obj = findOne(id);

        if (obj != null) {
            delete(obj);
        }
    }

    @Override
    public void delete(Message entity) {
        Objects.requireNonNull(entity);

        map.remove(entity.getId());

        this.findByCode(entity.getCode()).remove(entity);
    }
}
