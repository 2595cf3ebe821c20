/*
 * Keeps the context sources of each execution context as a tree in the core's storage. It finds
 * sources by path and generates those paths, resolves the object a source points at, and removes,
 * copies and moves whole subtrees. A path is the execution context's path joined with a chain of
 * sibling positions, so it depends on the current order of siblings. Removal deletes children and
 * filters before the source itself. Copying carries filters and children along. Relinking then
 * repoints copied sources at copied configurations and contexts.
 */
package ru.garmebex.processor.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.ContextSourceExtTools;
import ru.garmebex.processor.ext.SourceFilterExtTools;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.service.cfg.ContextSourceService;

/**
 * Context sources over the core's storage. The core's beans are passed through unchanged.
 */
public class ContextSourceServiceImpl implements ContextSourceService {

    private final Processor processor;
    private final ContextSourceExtTools contextSourceExtTools;
    private final SourceFilterExtTools sourceFilterExtTools;
    /**
     * Filters are copied through this service, while sourceFilterExtTools is used directly to list
     * and remove them.
     */
    private final SourceFilterServiceImpl sourceFilterService;

    public ContextSourceServiceImpl(Processor processor, ContextSourceExtTools contextSourceExtTools,
                                    SourceFilterExtTools sourceFilterExtTools, SourceFilterServiceImpl sourceFilterService) {
        this.processor = processor;
        this.contextSourceExtTools = contextSourceExtTools;
        this.sourceFilterExtTools = sourceFilterExtTools;
        this.sourceFilterService = sourceFilterService;
    }

    @Override
    public Optional<IContextSourceBean> findOne(Long id) {
        return contextSourceExtTools.findOne(id);
    }

    @Override
    public List<IContextSourceBean> find(IExecutionContextBean executionContext) {
        return contextSourceExtTools.find(executionContext);
    }

    @Override
    public List<IContextSourceBean> find(IContextSourceBean parent) {
        return contextSourceExtTools.find(parent);
    }

    @Override
    public Optional<IContextSourceBean> findByPath(String path, IContainerBean root) {
        // The last name carries the positions, and the names before it form the execution context
        // path, so fewer than three names yields empty.
        List<String> names = NameUtils.getNames(path);
        if (names.size() < 3) {
            return Optional.empty();
        }
        List<String> positions = NameUtils.getPath(names.get(names.size() - 1));
        String executionContextPath = String.join(NameUtils.NAME_SEPARATOR, names.subList(0, names.size() - 1));
        return processor.getExecutionContextService().findByPath(executionContextPath, root).flatMap(ec -> {
            List<IContextSourceBean> siblings = find(ec);
            IContextSourceBean current = null;
            // Each position indexes the current sibling list, starting with the context's
            // top-level sources; positions "1" then "0" pick the second top-level source, then its
            // first child.
            for (String position : positions) {
                int index;
                try {
                    index = Integer.parseInt(position.trim());
                } catch (NumberFormatException e) {
                    // A non-numeric or out-of-range position yields empty rather than a partial
                    // match; an empty position list leaves current null and also yields empty.
                    return Optional.empty();
                }
                if (index < 0 || index >= siblings.size()) {
                    return Optional.empty();
                }
                current = siblings.get(index);
                siblings = find(current);
            }
            return Optional.ofNullable(current);
        });
    }

    @Override
    public String genPath(IContextSourceBean contextSource, IContainerBean root) {
        // If the execution context is not found, its part of the path is the empty string.
        String executionContextPath = processor.getExecutionContextService().findOne(contextSource.getExecutionContextId())
                .map(ec -> processor.getExecutionContextService().genPath(ec, root, false)).orElse("");
        return NameUtils.joinNames(executionContextPath, genPathSimple(contextSource));
    }

    @Override
    public String genPathSimple(IContextSourceBean contextSource) {
        // Walks up to the top-level source, prepending at each level the index among siblings:
        // children of the parent, or the context's top-level sources.
        LinkedList<String> positions = new LinkedList<>();
        IContextSourceBean current = contextSource;
        while (current != null) {
            IContextSourceBean parent = current.getParentId() != null ? findOne(current.getParentId()).orElse(null) : null;
            List<IContextSourceBean> siblings = parent != null ? find(parent)
                    : processor.getExecutionContextService().findOne(current.getExecutionContextId()).map(this::find).orElse(List.of());
            Long id = current.getId();
            int index = 0;
            // Linear search by id; if the source is absent from its sibling list, the index ends
            // up equal to the list size.
            while (index < siblings.size() && !Objects.equals(siblings.get(index).getId(), id)) {
                index++;
            }
            positions.addFirst(String.valueOf(index));
            current = parent;
        }
        return String.join(NameUtils.PATH_SEPARATOR, positions);
    }

    @Override
    public Object getSource(IContextSourceBean contextSource, IExecutionContextBean caller) {
        SourceType sourceType = contextSource.getSourceType();
        // CALLER returns the caller whatever the stored source id is.
        if (sourceType == SourceType.CALLER) {
            return caller;
        }
        if (contextSource.getSourceId() == null) {
            return null;
        }
        // A missing configuration or context gives null, as does any other source type.
        if (sourceType == SourceType.MODULE_CONFIGURATION) {
            return processor.getModuleConfigurationService().findOne(contextSource.getSourceId()).orElse(null);
        }
        if (sourceType == SourceType.EXECUTION_CONTEXT) {
            return processor.getExecutionContextService().findOne(contextSource.getSourceId()).orElse(null);
        }
        return null;
    }

    @Override
    public IContextSourceBean create(IExecutionContextBean executionContext, SourceType sourceType, IContextSourceBean parent,
                                     IExecutionContextBean executionContextSource, IModuleConfigurationBean source, Boolean eventDriven,
                                     ValueType valueType, Object value, SourceGetType getType, Integer countLast, Object additionalParam) {
        return contextSourceExtTools.create(executionContext, sourceType, parent, executionContextSource, source, eventDriven,
                valueType, value, getType, countLast, additionalParam);
    }

    @Override
    public IContextSourceBean update(IContextSourceBean contextSource) {
        return contextSourceExtTools.update(contextSource);
    }

    @Override
    public Long changeLastCommandPosition(IContextSourceBean contextSource, Long lastCommandPosition) {
        return contextSourceExtTools.changeLastCommandPosition(contextSource, lastCommandPosition);
    }

    @Override
    public IContextSourceBean remove(IContextSourceBean contextSource) {
        // A source already marked removed goes straight to the core without cascading.
        if (contextSource.getRemove() != null) {
            return contextSourceExtTools.remove(contextSource);
        }
        // The core removes the children of container types only, and never filters.
        new ArrayList<>(find(contextSource)).forEach(this::remove);
        // Each child is removed through this method, so grandchildren and their filters go first,
        // depth first.
        new ArrayList<>(sourceFilterExtTools.find(contextSource)).forEach(sourceFilterExtTools::remove);
        return contextSourceExtTools.remove(contextSource);
    }

    @Override
    public IContextSourceBean copy(IContextSourceBean contextSource, IContextSourceBean parent, IExecutionContextBean target) {
        // The set collects the ids of copies made in this call and is shared through the
        // recursion.
        return copy(contextSource, parent, target, new HashSet<>());
    }

    private IContextSourceBean copy(IContextSourceBean contextSource, IContextSourceBean parent, IExecutionContextBean target,
                                    Set<Long> copies) {
        // A non-null parent must belong to the target context, or ArgumentException is thrown.
        checkParent(parent, target);
        // Children and filters are read before the copy exists, so a copy under the source itself
        // does not copy itself.
        List<IContextSourceBean> children = find(contextSource);
        // The referenced bean is looked up only for the matching source type, so every other type
        // passes null for both references.
        IContextSourceBean copy = create(target, contextSource.getSourceType(), parent,
                contextSource.getSourceType() == SourceType.EXECUTION_CONTEXT && contextSource.getSourceId() != null
                        ? processor.getExecutionContextService().findOne(contextSource.getSourceId()).orElse(null) : null,
                contextSource.getSourceType() == SourceType.MODULE_CONFIGURATION && contextSource.getSourceId() != null
                        ? processor.getModuleConfigurationService().findOne(contextSource.getSourceId()).orElse(null) : null,
                contextSource.getEventDriven(), contextSource.getType(), contextSource.getValue(), contextSource.getGetType(),
                contextSource.getCountLast(), contextSource.getAdditionalParam());
        // Recording the copy's id lets later levels skip it; copying S under its child C reads C's
        // children after S's copy exists there, and the set stops that copy from being copied
        // again.
        copies.add(copy.getId());
        // Filters are read from the source and attached to the new copy.
        sourceFilterExtTools.find(contextSource).forEach(f -> sourceFilterService.copy(f, copy));
        children.stream().filter(child -> !copies.contains(child.getId())).forEach(child -> copy(child, copy, target, copies));
        return copy;
    }

    @Override
    public IContextSourceBean move(IContextSourceBean contextSource, IContextSourceBean parent, IExecutionContextBean target) {
        checkParent(parent, target);
        // Walks up from the new parent; finding the moved source on the way means a move into
        // itself or its own subtree, which is rejected.
        for (IContextSourceBean p = parent; p != null; p = p.getParentId() != null ? findOne(p.getParentId()).orElse(null) : null) {
            if (Objects.equals(p.getId(), contextSource.getId())) {
                throw new ArgumentException("parent");
            }
        }
        Long parentId = parent != null ? parent.getId() : null;
        // Same parent and same context means nothing to do, so the order is left unchanged.
        if (Objects.equals(parentId, contextSource.getParentId()) && Objects.equals(target.getId(), contextSource.getExecutionContextId())) {
            return contextSource;
        }
        IContextSourceBean copy = contextSource.getCopyForChange();
        copy.setExecutionContextId(target.getId());
        copy.setParentId(parentId);
        // Places the source last among its new siblings: orders 3 and 7 give 8, and no siblings
        // give 1.
        copy.setMainOrder((parent != null ? find(parent) : find(target)).stream()
                .mapToLong(IContextSourceBean::getMainOrder).max().orElse(0L) + 1);
        IContextSourceBean result = update(copy);
        // Descendants keep their parent ids; only their execution context changes, and only when
        // the context changed.
        if (!Objects.equals(target.getId(), contextSource.getExecutionContextId())) {
            moveChildren(result, target);
        }
        return result;
    }

    /**
     * Moves the descendants along to the new execution context.
     */
    private void moveChildren(IContextSourceBean contextSource, IExecutionContextBean target) {
        // Recursion continues from the updated bean, so each level reads the children of the
        // stored state.
        find(contextSource).forEach(child -> {
            IContextSourceBean copy = child.getCopyForChange();
            copy.setExecutionContextId(target.getId());
            moveChildren(update(copy), target);
        });
    }

    /**
     * A null parent means the top level of the target and always passes.
     */
    private static void checkParent(IContextSourceBean parent, IExecutionContextBean target) {
        if (parent != null && !Objects.equals(parent.getExecutionContextId(), target.getId())) {
            throw new ArgumentException("parent");
        }
    }

    /**
     * Points the sources of a context, at every level, to the copies of the copied configurations
     * and contexts.
     */
    void relink(IExecutionContextBean executionContext, Map<Long, Long> configurationIds, Map<Long, Long> executionContextIds) {
        // Maps take original ids to copy ids; every top-level source is relinked, and each relinks
        // its own descendants.
        find(executionContext).forEach(cs -> relink(cs, configurationIds, executionContextIds));
    }

    private void relink(IContextSourceBean contextSource, Map<Long, Long> configurationIds, Map<Long, Long> executionContextIds) {
        // Only the map matching the source type applies; any other type gets an empty map and is
        // left unchanged.
        Map<Long, Long> ids = contextSource.getSourceType() == SourceType.MODULE_CONFIGURATION ? configurationIds
                : contextSource.getSourceType() == SourceType.EXECUTION_CONTEXT ? executionContextIds : Map.of();
        // Only sources pointing at a copied item are rewritten; with {5=12}, source id 5 becomes
        // 12, while 6 stays.
        if (contextSource.getSourceId() != null && ids.containsKey(contextSource.getSourceId())) {
            IContextSourceBean copy = contextSource.getCopyForChange();
            copy.setSourceId(ids.get(contextSource.getSourceId()));
            update(copy);
        }
        // Children are read from the original bean, which works because relinking never changes
        // parent links.
        find(contextSource).forEach(cs -> relink(cs, configurationIds, executionContextIds));
    }
}
