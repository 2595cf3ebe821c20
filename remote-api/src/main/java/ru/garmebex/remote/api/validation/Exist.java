package ru.garmebex.remote.api.validation;

/**
 * Bean Validation group of the checks a DTO must pass to update an existing object.
 */
public interface Exist {
}
