/*
 * Storage's view of a command, which CommandBean.setParentValues reads to copy the parent ids,
 * falling back to getParentModuleConfiguration.
 */
package ru.garmebex.processor.dto.command;

import ru.garmebex.processor.dto.cfg.IModuleConfiguration;

/**
 * A stored command as the core's storage holds it. The parent is the command that caused this
 * one; when the parent command itself is not stored, only its configuration and position are.
 */
public interface ICommandPrivate {
    /**
     * The command's own configuration, distinct from the parent's configuration below.
     */
    IModuleConfiguration getConfiguration();

    /**
     * The parent's configuration kept without the parent command; may be null.
     */
    IModuleConfiguration getParentModuleConfiguration();

    /**
     * The parent command's configuration id; null when the parent command is not loaded.
     */
    Long getParentCfgId();

    Long getParentEcId();

    Long getParentPosition();
}
