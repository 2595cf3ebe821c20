package ru.garmebex.api.module;

/**
 * The contract every plug-in module implements. The core only creates instances; the execution
 * engine calls them.
 */
public interface Module {
}
