package ru.garmebex.processor.service.impl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.ContainerExtTools;
import ru.garmebex.processor.other.events.ContainerCopyEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.service.ContainerService;

/**
 * Containers over the core's storage. The core's beans are passed through unchanged.
 */
public class ContainerServiceImpl implements ContainerService {

    private final Processor processor;
    private final ContainerExtTools containerExtTools;
    private final ModuleConfigurationServiceImpl moduleConfigurationService;

    public ContainerServiceImpl(Processor processor, ContainerExtTools containerExtTools,
                                ModuleConfigurationServiceImpl moduleConfigurationService) {
        this.processor = processor;
        this.containerExtTools = containerExtTools;
        this.moduleConfigurationService = moduleConfigurationService;
    }

    @Override
    public Optional<IContainerBean> findOne(Long id) {
        return containerExtTools.findOne(id);
    }

    @Override
    public List<IContainerBean> find(IContainerBean parent) {
        return containerExtTools.find(parent);
    }

    @Override
    public List<IContainerBean> getAllRoot() {
        return containerExtTools.getAllRoot();
    }

    @Override
    public Optional<IContainerBean> findRootByName(String name) {
        return getAllRoot().stream().filter(c -> Objects.equals(c.getName(), name)).findFirst();
    }

    @Override
    public Optional<IContainerBean> findByPath(String path, IContainerBean root) {
        List<String> names = NameUtils.getPath(path);
        Optional<IContainerBean> result = root != null ? walk(root, names) : Optional.empty();
        if (result.isEmpty() && !names.isEmpty()) {
            result = findRootByName(names.get(0)).flatMap(c -> walk(c, names.subList(1, names.size())));
        }
        return result;
    }

    /**
     * Follows the child names down from a container.
     */
    private Optional<IContainerBean> walk(IContainerBean start, List<String> names) {
        Optional<IContainerBean> current = Optional.of(start);
        for (String name : names) {
            current = current.flatMap(c -> find(c).stream().filter(child -> Objects.equals(child.getName(), name)).findFirst());
        }
        return current;
    }

    @Override
    public String genPath(IContainerBean container, IContainerBean root) {
        LinkedList<String> names = new LinkedList<>();
        Set<Long> seen = new HashSet<>();
        IContainerBean current = container;
        // Walking up stops at root; when root is not an ancestor the walk reaches a root container,
        // which gives the absolute path.
        while (current != null && (root == null || !Objects.equals(current.getId(), root.getId())) && seen.add(current.getId())) {
            names.addFirst(current.getName());
            current = current.getParentId() != null ? findOne(current.getParentId()).orElse(null) : null;
        }
        return String.join(NameUtils.PATH_SEPARATOR, names);
    }

    @Override
    public IContainerBean create(IContainerBean parent, String name, Boolean enable) {
        return containerExtTools.create(parent, name, enable);
    }

    @Override
    public IContainerBean update(IContainerBean container) {
        return containerExtTools.update(container);
    }

    @Override
    public IContainerBean remove(IContainerBean container) {
        if (container.getRemove() != null) {
            return containerExtTools.remove(container);
        }
        List<IContainerBean> subtree = new ArrayList<>();
        collectSubtree(container, subtree);
        // Configurations go first, through their own cascade, while their containers still exist.
        subtree.forEach(c -> new ArrayList<>(moduleConfigurationService.find(c)).forEach(moduleConfigurationService::remove));
        // The core marks the container and its descendants as removed.
        IContainerBean result = containerExtTools.remove(container);
        // Descendants are announced deepest first, the container itself last.
        for (int i = subtree.size() - 1; i > 0; i--) {
            processor.getEventService().publishEvent(new ContainerRemoveEvent(subtree.get(i)));
        }
        processor.getEventService().publishEvent(new ContainerRemoveEvent(result));
        return result;
    }

    /**
     * Adds the container and its descendants, each parent before its children.
     */
    private void collectSubtree(IContainerBean container, List<IContainerBean> result) {
        result.add(container);
        find(container).forEach(c -> collectSubtree(c, result));
    }

    @Override
    public IContainerBean copy(IContainerBean container, IContainerBean targetParent) {
        String name = NameUtils.getFreeName(container.getName(),
                find(targetParent).stream().map(IContainerBean::getName).collect(Collectors.toSet()));
        List<IContainerBean> subtree = new ArrayList<>();
        collectSubtree(container, subtree);
        List<Map.Entry<IContainerBean, IContainerBean>> copies = new ArrayList<>();
        copyTree(container, targetParent, name, subtree, copies);
        // The configurations of all copied containers are copied together, so references among
        // them point to the copies.
        List<Map.Entry<IModuleConfigurationBean, IContainerBean>> configurations = new ArrayList<>();
        copies.forEach(e -> moduleConfigurationService.find(e.getKey())
                .forEach(cfg -> configurations.add(new AbstractMap.SimpleEntry<>(cfg, e.getValue()))));
        moduleConfigurationService.copyAll(configurations, true);
        copies.forEach(e -> processor.getEventService().publishEvent(new ContainerCopyEvent(e.getValue(), e.getKey())));
        return copies.get(0).getValue();
    }

    /**
     * Creates the copy of a container and of its descendants, recording source and copy pairs. The
     * descendants are taken from the subtree as it stood before the first copy was made, so a copy
     * into the container itself or into one of its descendants is never copied again.
     */
    private void copyTree(IContainerBean source, IContainerBean targetParent, String name, List<IContainerBean> subtree,
                          List<Map.Entry<IContainerBean, IContainerBean>> copies) {
        IContainerBean copy = create(targetParent, name, source.getEnable());
        copies.add(new AbstractMap.SimpleEntry<>(source, copy));
        subtree.stream().filter(child -> Objects.equals(child.getParentId(), source.getId()))
                .forEach(child -> copyTree(child, copy, child.getName(), subtree, copies));
    }

    @Override
    public boolean isReady(IContainerBean container) {
        Set<Long> seen = new HashSet<>();
        IContainerBean current = container;
        while (current != null) {
            if (!Boolean.TRUE.equals(current.getEnable()) || current.getRemove() != null || !seen.add(current.getId())) {
                return false;
            }
            if (current.getParentId() == null) {
                return true;
            }
            current = findOne(current.getParentId()).orElse(null);
        }
        return false;
    }
}
