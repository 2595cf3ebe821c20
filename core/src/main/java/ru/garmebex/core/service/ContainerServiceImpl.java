/*
 * Manages containers as a tree, where a container may have a parent. It sits on top of
 * ContainerRepositoryLocal and hands out ContainerBean wrappers built from the entities. Removal
 * is soft: a container with a non-null remove date is hidden from findOneDAO, getAll, getAllRoot
 * and find. The sibling-name checks in create and update go back through
 * processor.getContainerService(), so init(Processor) must run before they are called. update and
 * remove write through ContainerBean.saveChanges, passing a callback that saves the entity and
 * rebuilds the bean.
 */
package ru.garmebex.core.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.ContainerRepositoryLocal;
import ru.garmebex.core.dto.bean.ContainerBean;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.other.exceptions.ArgumentException;

public class ContainerServiceImpl implements ContainerService {

    private final Logger logger = LogManager.getLogger(getClass());

    public ContainerServiceImpl(ContainerRepositoryLocal containerRepository) {
        this.containerRepository = containerRepository;
    }
    private Processor processor;
    /**
     * Stores the Processor that create, update and remove use to reach the container service for
     * sibling lookups. Until this is called, those methods fail on the null field.
     */
    public void init(Processor processor){
        this.processor = processor;
    }



    private final ContainerRepositoryLocal containerRepository;
    @Override
    public void init(){
        containerRepository.init();
    }
    @Override
    public void stop() {
        containerRepository.stop();
    }
    @Override
    public List<Container> getAllDAO() {
        // Returns every stored container, including soft-removed ones, so callers must check
        // getRemove() themselves.
        return (List<Container>) containerRepository.findAll();
    }
    public List<IContainerBean> getAllRoot() {
        // Root containers are those with no parent that have not been soft-removed.
        List<Container> containers = containerRepository.findAllByParentIsNullAndRemoveIsNull();
        return containers.stream().map(this::build).collect(Collectors.toList());
    }
    @Override
    public Optional<IContainerBean> findOne(Long id) {
        return findOneDAO(id).map(this::build);
    }
    private ContainerBean build(Container container) {
        return new ContainerBean(container);
    }


    @Override
    public Optional<Container> findOneDAO(Long id){
        ValidateUtilsServiceImpl.checkId(id);
        Container container = containerRepository.findOne(id);
        return Optional.ofNullable(container == null || container.getRemove() != null ? null : container);
    }
    public List<IContainerBean> getAll() {
        // Filters out soft-removed containers before wrapping each one in a bean.
        return getAllDAO().stream().filter(c -> c.getRemove() == null).map(this::build).collect(Collectors.toList());
    }
    public List<IContainerBean> find(IContainerBean parent) {
        // A null parent lists root containers. For a non-null parent, get() throws if that parent
        // is missing or removed.
        return find(parent != null ? findOneDAO(parent.getId()).get() : null).stream().map(this::build).collect(Collectors.toList());
    }
    private List<Container> find(Container container) {
        // A null container selects the roots; otherwise only the direct, non-removed children of
        // the given container are returned.
        if(container == null)
            return containerRepository.findAllByParentIsNullAndRemoveIsNull();
        return containerRepository.findAllByParentAndRemoveIsNull(container);
    }
    /**
     * Creates a container after validating the name and, when given, the parent. A name already
     * used by a sibling makes it throw ArgumentException.
     */
    public IContainerBean create(IContainerBean parent, String name, Boolean enable) {
        logger.debug("start create");

        ValidateUtilsServiceImpl.checkString(name, "name");
        if(parent != null)
            ValidateUtilsServiceImpl.checkMainMin(parent, "parent");

        // Sibling names must be unique, among root containers when no parent is given.
        if((parent != null ? processor.getContainerService().find(parent) : processor.getContainerService().getAllRoot()).stream().anyMatch(s -> Objects.equals(s.getName(), name)))
            throw new ArgumentException("name already exist");

        // The id comes from the repository, and the parent bean is resolved to its entity. A null
        // enable defaults to true, so create(null, "a", null) makes an enabled root container.
        Container container = new Container(containerRepository.getNewId(), parent != null ? findOneDAO(parent.getId()).get() : null, name, enable != null ? enable : true);
        container = containerRepository.save(container);
        ContainerBean containerBean = build(container);

        logger.debug("stop create");

        return containerBean;
    }
    /**
     * Applies the pending changes recorded in a ContainerBean to the stored entity. If the
     * container is no longer found, the bean passed in is returned unsaved.
     */
    public IContainerBean update(IContainerBean containerBean) {
        logger.debug("start update");

        ValidateUtilsServiceImpl.checkMainMin(containerBean, "container");

        if(containerBean instanceof ContainerBean) {
            // getCachedData appears to return the pending value for a key, falling back to the
            // current one, so the name check uses the name and parent the container will have
            // after saving.
            String name = (String)((ContainerBean) containerBean).getCachedData("name", containerBean.getName());
            Long parentId = (Long)((ContainerBean) containerBean).getCachedData("parent", containerBean.getParentId());
            if(parentId != null){
                // Looks for another sibling under the new parent with the same name; the container
                // itself is excluded so that keeping its own name passes. If the parent is not
                // found, the Optional is empty and no error is raised.
                if(processor.getContainerService().findOne(parentId)
                        .map(c -> processor.getContainerService().find(c))
                        .filter(l -> l.stream().anyMatch(s -> !Objects.equals(s, containerBean) && Objects.equals(s.getName(), name))).isPresent())
                    throw new ArgumentException("name already exist");

            }else if(processor.getContainerService().getAllRoot().stream().anyMatch(s -> !Objects.equals(s, containerBean) && Objects.equals(s.getName(), name)))
                throw new ArgumentException("name already exist");
        }

        ContainerBean result = findOneDAO(containerBean.getId())
                .map(c -> ((ContainerBean) containerBean).saveChanges(c, o -> {
                    Container obj = containerRepository.save((Container) o);
                    ContainerBean resultBean = build(obj);

                    return resultBean;
                }, (k, v) -> {
                    Object value = v;
                    // The bean carries the parent as an id, while the entity needs the parent
                    // entity. An id that is unknown or removed becomes null.
                    if(k.equals("parent") && value != null)
                        value = findOneDAO((Long)value).orElse(null);
                    return value;
                })).orElse((ContainerBean) containerBean);
        logger.debug("stop update");
        return result;
    }
    /**
     * Soft-removes a container and, before it, each of its descendants. An input whose remove date
     * is already set is returned as it is.
     */
    public IContainerBean remove(IContainerBean container) {
        logger.debug("start remove");

        ValidateUtilsServiceImpl.checkMainMin(container, "container");

        if(container.getRemove() != null)
            return container;

        ContainerBean result =  findOneDAO(container.getId())
                .map(found -> {
                    // Recurses into the child containers, iterating over a copy of the child list,
                    // so the whole subtree gets a remove date before its parent.
                    new ArrayList<>(processor.getContainerService().find(container)).forEach(this::remove);

                    IContainerBean containerBean = container.getCopyForChange();
                    // Appends a random UUID to the name, for example "docs" becomes "docs-<uuid>",
                    // so the stored name of the removed container no longer equals its original
                    // one.
                    containerBean.setName(containerBean.getName() + "-" + UUID.randomUUID().toString());
                    containerBean.setRemove(new Date());

                    // A null value mapper is passed because no parent change is made here.
                    return ((ContainerBean) containerBean).saveChanges(found, o -> {
                        Container obj = containerRepository.save((Container) o);
                        ContainerBean resultBean = build(obj);

                        return resultBean;
                    },null);
                }).orElse((ContainerBean) container);
        logger.debug("stop remove");
        return result;
    }

    @Override
    public void clean() {
        logger.debug("start clean");
        // Clearing is done by reopening the repository's database.
        containerRepository.reopenDB();
        logger.debug("stop clean");
    }
    @Override
    public void sync() {
        logger.debug("start sync");
        // Any Throwable from the repository sync is caught and logged as a warning, so sync never
        // throws to its caller.
        try{
            containerRepository.sync();
        } catch (Throwable e){
            logger.warn(ValueUtils.getStackTraceAsString(e));
        }
        logger.debug("stop sync");
    }
}
