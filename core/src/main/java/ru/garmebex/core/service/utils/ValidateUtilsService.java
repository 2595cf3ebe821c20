package ru.garmebex.core.service.utils;

/**
 * Bean Validation checks report violations by throwing ValidationException, not by returning them.
 */
public interface ValidateUtilsService {

    /**
     * check object
     *
     * @param element object
     * @throws ru.garmebex.core.other.exceptions.ValidationException if object has errors it throws
     */
    void checkObjectByValidator(Object element);

    /**
     * check object
     *
     * @param element object
     * @param groups  groups
     * @throws ru.garmebex.core.other.exceptions.ValidationException if object has errors it throws
     */
    void checkObjectByValidator(Object element, Class<?>... groups);
}
