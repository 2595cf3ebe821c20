/*
 * A configuration seen only through its name.
 */
package ru.garmebex.processor.dto.module;

/**
 * A named configuration of a module.
 */
public interface IConfiguration {
    String getName();
}
