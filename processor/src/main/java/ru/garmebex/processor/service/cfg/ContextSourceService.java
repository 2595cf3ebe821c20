/*
 * Declares lookup, addressing and changes for context sources, the things an execution context
 * reads from. Sources form a tree inside one context, siblings ordered by mainOrder; genPathSimple
 * gives a source's position path such as "0.1", and full paths put the context path and "::" in
 * front of it. Removing, copying and moving act on a source's whole subtree, and
 * changeLastCommandPosition records how far a source has read.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

/**
 * Context sources: the core's storage plus paths, copies, moves and cascading removes. Paths
 * follow NameUtils.
 */
public interface ContextSourceService {
    /**
     * Empty when no source has the id.
     */
    Optional<IContextSourceBean> findOne(Long id);

    /**
     * The top-level sources of the context, by mainOrder.
     */
    List<IContextSourceBean> find(IExecutionContextBean executionContext);

    /**
     * The child sources, by mainOrder.
     */
    List<IContextSourceBean> find(IContextSourceBean parent);

    /**
     * Reads a context source path such as "cfg::ctx::0.1": the context part is found relative to
     * root, and the position part picks a source by its 0-based sibling indexes.
     */
    Optional<IContextSourceBean> findByPath(String path, IContainerBean root);

    /**
     * Writes the form findByPath reads: the context's path relative to root, "::", and the
     * position path of genPathSimple.
     */
    String genPath(IContextSourceBean contextSource, IContainerBean root);

    /**
     * The position path of the source within its execution context, e.g. "0.1".
     */
    String genPathSimple(IContextSourceBean contextSource);

    /**
     * Records that the source has read its source's commands up to the position; positions never
     * move back (null then).
     */
    Long changeLastCommandPosition(IContextSourceBean contextSource, Long lastCommandPosition);

    /**
     * What the source reads: the configuration of a MODULE_CONFIGURATION source, the context of an
     * EXECUTION_CONTEXT source, the given caller for a CALLER source; null otherwise or when it is
     * gone.
     */
    Object getSource(IContextSourceBean contextSource, IExecutionContextBean caller);

    /**
     * executionContextSource and source name what an EXECUTION_CONTEXT or MODULE_CONFIGURATION
     * source reads, the objects getSource later returns for it.
     */
    IContextSourceBean create(IExecutionContextBean executionContext, SourceType sourceType, IContextSourceBean parent,
                              IExecutionContextBean executionContextSource, IModuleConfigurationBean source, Boolean eventDriven,
                              ValueType valueType, Object value, SourceGetType getType, Integer countLast, Object additionalParam);

    IContextSourceBean update(IContextSourceBean contextSource);

    /**
     * Removes the source with its child sources and their filters.
     */
    IContextSourceBean remove(IContextSourceBean contextSource);

    /**
     * Copies the source with its filters and child sources into the context, under parent (top
     * level when null).
     */
    IContextSourceBean copy(IContextSourceBean contextSource, IContextSourceBean parent, IExecutionContextBean target);

    /**
     * Moves the source with its child sources into the context, under parent (top level when
     * null), as the last of its new siblings.
     */
    IContextSourceBean move(IContextSourceBean contextSource, IContextSourceBean parent, IExecutionContextBean target);
}
