/*
 * A module known only by its name string.
 */
package ru.garmebex.processor.dto.module;

/**
 * A reference to a module definition by its name (the module's uuid). It has a single method, so
 * a method reference can serve as one.
 */
@FunctionalInterface
public interface IModule {
    String getName();
}
