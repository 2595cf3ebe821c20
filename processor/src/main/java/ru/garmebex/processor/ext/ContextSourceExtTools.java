/*
 * Engine-facing storage of the sources an execution context reads from. Sources form a tree:
 * top-level sources hang on the context, and MULTIPART or OBJECT_ARRAY sources hold children, each
 * level ordered by mainOrder. Reverse lookups find the sources that read a given configuration or
 * context, with event-driven variants. changeLastCommandPosition only moves forward: with 40
 * stored, passing 45 moves it to 45, while passing 30 leaves 40 and returns null.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

/**
 * The core's storage of context sources. remove marks the source as removed, and the children of
 * MULTIPART and OBJECT_ARRAY sources with it; filters are not touched.
 */
public interface ContextSourceExtTools {
    List<IContextSourceBean> getAll();

    /**
     * A given parent places the new source under that MULTIPART or OBJECT_ARRAY source instead of
     * at the top of the context.
     */
    IContextSourceBean create(IExecutionContextBean executionContext, SourceType sourceType, IContextSourceBean parent,
                              IExecutionContextBean executionContextSource, IModuleConfigurationBean source, Boolean eventDriven,
                              ValueType valueType, Object value, SourceGetType getType, Integer countLast, Object additionalParam);

    IContextSourceBean update(IContextSourceBean contextSource);

    IContextSourceBean remove(IContextSourceBean contextSource);

    /**
     * The top-level sources of an execution context, by mainOrder.
     */
    List<IContextSourceBean> find(IExecutionContextBean executionContext);

    /**
     * The child sources, by mainOrder.
     */
    List<IContextSourceBean> find(IContextSourceBean parent);

    /**
     * Empty when no source has the id.
     */
    Optional<IContextSourceBean> findOne(Long id);

    /**
     * Moves the last taken source command position forward; null (and no change) for a lower one.
     */
    Long changeLastCommandPosition(IContextSourceBean contextSource, Long lastCommandPosition);

    /**
     * The event-driven sources reading the given configuration.
     */
    List<IContextSourceBean> findByCfgEventDriven(Long configurationId);

    /**
     * The event-driven sources reading the given execution context.
     */
    List<IContextSourceBean> findByExecutionContextEventDriven(Long executionContextId);

    /**
     * The sources reading the given execution context.
     */
    List<IContextSourceBean> findBySource(IExecutionContextBean executionContext);

    /**
     * The sources reading the given configuration.
     */
    List<IContextSourceBean> findBySource(IModuleConfigurationBean moduleConfiguration);
}
