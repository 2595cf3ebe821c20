/*
 * Gives beans an opt-in change log. While a change map exists, property setters record new values
 * instead of writing fields. saveChanges later copies those values onto a clone of the persistent
 * entity, passes the clone to a save function, and then writes the same values into the bean
 * through its Direct setters. Subclasses turn recording on in getCopyForChange, and after a save,
 * or a save with nothing recorded, the map is dropped so recording is off again.
 */
package ru.garmebex.core.dto.bean;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import ru.garmebex.core.other.utils.PropertyUtil;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.MainException;

public abstract class EditableBean<T> {

    /**
     * Null means change tracking is off; any non-null map, even an empty one, means it is on.
     */
    private Map<String, Object>  changes = null;

    private boolean isAllowChanges() {
        return changes != null;
    }

    protected void allowChanges(boolean allowChange) {
        if (allowChange) {
            changes = new HashMap<>();
        } else {
            changes = null;
        }
    }

    protected void changeProperty(String name, Object value, Object currentValue) {
        ValidateUtilsServiceImpl.checkString(name, "name");

        if (!isAllowChanges()) {
            throw new ArgumentException(new String[]{"not allow change"});
        }

        // Setting a value equal to the current field records nothing, and a change recorded
        // earlier under the same key is kept.
        if (Objects.equals(value, currentValue)) {
            return;
        }

        // Clearing a list or map property records an empty collection of that kind instead of
        // null.
        if (value == null && currentValue != null) {
            if (List.class.isAssignableFrom(currentValue.getClass())) {
                value = new ArrayList<>();
            } else if (Map.class.isAssignableFrom(currentValue.getClass())) {
                value = new HashMap<>();
            }
        }

        changes.put(name, value);
    }

    /**
     * Сохраняет изменения в сущность БД
     * @param objDAO
     * @param saveFunc
     * @param transformer - трансформация значений перед сохранением
     * @return
     */
    @SuppressWarnings("unchecked")
    public T saveChanges(IId objDAO, Function<Object, T> saveFunc, BiFunction<String, Object, Object> transformer) {
        T result = (T) this;

        if (!isAllowChanges()) {
            return result;
        }

        ValidateUtilsServiceImpl.checkObject(objDAO, "obj");

        Map<String, Object> changesDAO = this.changes;

        if (changesDAO.isEmpty()) {
            changes = null;
            return result;
        }

        // Only the values written to the entity clone are transformed; the bean later gets the
        // untransformed values from changes.
        if (transformer != null) {
            changesDAO = changesDAO.entrySet().stream()
                    .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), transformer.apply(e.getKey(), e.getValue())))
                    .collect(HashMap::new, (m, v) -> m.put(v.getKey(), v.getValue()), HashMap::putAll);
        }

        Object cloneDAO;
        try {
            cloneDAO = objDAO.clone();
        } catch (CloneNotSupportedException e) {
            throw new MainException("not allow clone", e);
        }

        if (cloneDAO instanceof IDate) {
            ((IDate)cloneDAO).setVersion(new Date());
        }

        changesDAO.forEach((k, v) -> {
            try {
                // The setter is looked up by key and by the runtime class of the value; a null
                // value passes null as the type.
                PropertyUtil.getSetter(cloneDAO, k, v != null ? v.getClass(): null).invoke(cloneDAO, v);
            } catch (Exception e) {
                throw new MainException("change entity property error", e);
            }
        });

        if (saveFunc != null) {
            result = saveFunc.apply(cloneDAO);
        }

        // This step runs only after saveFunc has returned, so if saving throws, the bean keeps its
        // old fields and its pending changes.
        changes.forEach((k, v) -> {
            try {
                PropertyUtil.getSetter(this, k + "Direct", v != null ? v.getClass(): null).invoke(this, v);
            } catch (Exception e) {
                throw new MainException("change bean property error", e);
            }
        });

        changes.clear();
        changes = null;

        return result;
    }

    public abstract T getCopyForChange();

    public Object getCachedData(String key, Object defaultValue) {
        // Returns the pending value for the key, or the default; it is only valid while tracking
        // is on, because changes is null otherwise.
        return changes.getOrDefault(key, defaultValue);
    }

}
