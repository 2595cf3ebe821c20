/*
 * Reconciles a stored list with a wanted collection through four callbacks: find, update, create
 * and remove. updateCollectionAll does the matching and collects the results. updateCollection
 * passes the update step a change copy of each editable bean. updateMessages uses updateCollection
 * for localised messages, matching by locale and persisting through MessageService.
 */
package ru.garmebex.core.other.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.core.service.utils.MessageService;

/**
 * Brings a stored collection in line with a wanted one.
 */
public class BeanUtil {

    private BeanUtil() {
    }

    /**
     * Same as updateCollectionAll for editable beans, except that the updater receives
     * getCopyForChange() of the found bean, so it may call the change setters directly.
     */
    public static <B extends EditableBean<B>, O> List<B> updateCollection(List<B> current, Collection<O> desired,
                                                                         BiFunction<List<B>, O, Optional<B>> finder,
                                                                         BiFunction<B, O, B> updater,
                                                                         Function<O, B> creator,
                                                                         Consumer<B> remover) {
        // getCopyForChange() is called only for matched beans. New elements come from creator
        // without a copy.
        return updateCollectionAll(current, desired, finder, (bean, o) -> updater.apply(bean.getCopyForChange(), o), creator, remover);
    }

    /**
     * For each wanted element, in order: finder looks for its match in current (it is given the
     * whole current list); a match goes to updater, otherwise creator makes a new element. After
     * that every element of current that no finder call returned (compared with equals) goes to
     * remover. Returns what updater and creator returned, in the order of desired, without nulls.
     * A null desired collection removes everything. current itself is not changed.
     */
    public static <T, O> List<T> updateCollectionAll(List<T> current, Collection<O> desired,
                                                     BiFunction<List<T>, O, Optional<T>> finder,
                                                     BiFunction<T, O, T> updater,
                                                     Function<O, T> creator,
                                                     Consumer<T> remover) {
        // A null current counts as empty: every wanted element goes to creator and nothing is
        // removed.
        List<T> currentList = current != null ? current : new ArrayList<>();
        // Compared with equals when removing. If finder returns the same element for two wanted
        // items, that element is updated twice and never removed.
        List<T> matched = new ArrayList<>();
        List<T> result = new ArrayList<>();
        if (desired != null) {
            for (O o : desired) {
                Optional<T> found = finder.apply(currentList, o);
                T element;
                if (found.isPresent()) {
                    matched.add(found.get());
                    // The result holds what updater returned, which need not be the element that
                    // was found.
                    element = updater.apply(found.get(), o);
                } else {
                    element = creator.apply(o);
                }
                // A null from updater or creator is left out of the result, but the element that
                // was found still counts as matched and is not removed.
                if (element != null) {
                    result.add(element);
                }
            }
        }
        // Iterates over a copy, so a remover that deletes from current does not disturb the
        // iteration.
        new ArrayList<>(currentList).stream()
                .filter(e -> !matched.contains(e))
                .forEach(remover);
        return result;
    }

    /**
     * Makes the messages stored under key match localeToText (locale to text): the message of a
     * locale is updated, created when missing, and deleted when its locale is absent or its text
     * blank. A null map deletes them all. Returns the resulting messages.
     */
    public static List<MessageBean> updateMessages(MessageService messageService, String key, List<MessageBean> current,
                                                   Map<String, String> localeToText) {
        // Blank texts are dropped here, so their messages have no match and go to the remover. For
        // example, {en: "Hi", ru: " "} with stored en and ru messages updates en and deletes ru.
        List<Map.Entry<String, String>> wanted = localeToText == null ? List.of() : localeToText.entrySet().stream()
                .filter(e -> StringUtils.isNotBlank(e.getValue()))
                .collect(Collectors.toList());
        // At most one message per locale is matched, the first one. Any further messages with the
        // same locale are deleted.
        return updateCollection(current, wanted,
                (l, e) -> l.stream().filter(m -> Objects.equals(m.getLocale(), e.getKey())).findFirst(),
                (m, e) -> {
                    // Sets the value on the change copy and then persists it. What update returns
                    // goes into the result.
                    m.setValue(e.getValue());
                    return messageService.update(m);
                },
                e -> messageService.create(key, e.getKey(), e.getValue()),
                messageService::delete);
    }
}
