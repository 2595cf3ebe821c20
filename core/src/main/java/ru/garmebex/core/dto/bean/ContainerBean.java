/*
 * Holds a container's id, parent id, name, enable flag and dates as a detached bean, built from a
 * Container entity or from another bean. The plain setters only record a pending change through
 * the editable base class, and they throw unless the bean came from getCopyForChange. The matching
 * Direct setters write fields at once; the base class calls them by the change key plus "Direct"
 * once the changes are saved. Equality and hashing use the id alone.
 */
package ru.garmebex.core.dto.bean;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.processor.dto.IContainerBean;

public class ContainerBean extends EditableBean<ContainerBean> implements IContainerBean {

    public static final String EDITABLE_FIELD_PARENT = "parent";

    private Long id;
    private Long parentId;
    private String name;
    private Boolean enable;
    private Date version;
    private Date created;
    private Date remove;

    public ContainerBean(Long id
            , Long parentId
            , String name
            , Boolean enable
            , Date version
            , Date created
            , Date remove) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        // Missing values get defaults: enabled is true, and version and created fall back to the
        // current time, so a freshly built bean never has null in these three fields.
        this.enable = enable != null ? enable : true;
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = remove;
    }

    public ContainerBean(Container container) {
        // The parent entity is reduced to its id, or null when there is no parent.
        this(container.getId()
            , container.getParent() != null ? container.getParent().getId() : null
            , container.getName()
            , container.getEnable()
            , container.getVersion()
            , container.getCreated()
            , container.getRemove());
    }

    public ContainerBean(ContainerBean container) {
        this(container.getId()
            , container.parentId
            , container.getName()
            , container.getEnable()
            , container.getVersion()
            , container.getCreated()
            , container.getRemove());
    }

    @Override
    public ContainerBean getCopyForChange() {
        // Edits are recorded on the copy, whose change map starts empty; saveChanges on the copy
        // updates the copy, not the bean it was copied from.
        ContainerBean containerBean = new ContainerBean(this);
        containerBean.allowChanges(true);

        return containerBean;
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public Long getParentId() {
        return parentId;
    }

    /**
     * {@inheritDoc}
     * @param parentId {@inheritDoc}
     */
    @Override
    public void setParentId(Long parentId) {
        // The key "parent" must match setParentDirect, because saveChanges appends "Direct" to the
        // key to find the bean setter; the same key is the property name looked up on the entity
        // clone.
        changeProperty(EDITABLE_FIELD_PARENT, parentId, this.parentId);
    }

    public void setParentDirect(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     * @param name {@inheritDoc}
     */
    @Override
    public void setName(String name) {
        changeProperty("name", name, this.name);
    }

    public void setNameDirect(String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public Boolean getEnable() {
        return enable;
    }

    /**
     * {@inheritDoc}
     * @param enable {@inheritDoc}
     */
    @Override
    public void setEnable(Boolean enable) {
        changeProperty("enable", enable, this.enable);
    }

    public void setEnableDirect(Boolean enable) {
        this.enable = enable;
    }

    /**
     * Version has no setter; saveChanges sets a new version only on the entity clone, when that
     * clone implements IDate.
     */
    public Date getVersion() {
        return version;
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public Date getCreated() {
        return created;
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public Date getRemove() {
        return remove;
    }

    /**
     * {@inheritDoc}
     * @param remove {@inheritDoc}
     */
    @Override
    public void setRemove(Date remove) {
        changeProperty("remove", remove, this.remove);
    }

    public void setRemoveDirect(Date remove) {
        this.remove = remove;
    }

    /**
     * {@inheritDoc}
     *
     * @param o {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContainerBean container = (ContainerBean) o;

        // Two beans whose ids are both null compare equal here.
        return Objects.equals(getId(), container.getId());
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
