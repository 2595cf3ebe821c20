package ru.garmebex.remote.api.validation;

/**
 * Bean Validation group of the checks a DTO must pass to be created.
 */
public interface New {
}
