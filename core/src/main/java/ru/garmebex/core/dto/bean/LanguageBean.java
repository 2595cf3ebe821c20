/*
 * Holds a language entry's id, owning container id, content text and dates as a bean, built from a
 * Language entity or copied from another bean. The setters for container, content and remove
 * record pending changes through the editable base class, and they throw unless the bean is a copy
 * from getCopyForChange. The Direct setters write fields directly; saveChanges invokes them using
 * the change key plus "Direct". Equality and hashing depend only on the id.
 */
package ru.garmebex.core.dto.bean;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.core.dto.entity.Language;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;

public class LanguageBean extends EditableBean<LanguageBean> implements IIdGet, IDateGet, IRemove {

    public static final String EDITABLE_FIELD_CONTAINER = "container";

    private Long id;
    private Long containerId;
    private String content;
    private Date version;
    private Date created;
    private Date remove;

    public LanguageBean(Long id
            , Long containerId
            , String content
            , Date version
            , Date created
            , Date remove) {
        this.id = id;
        this.containerId = containerId;
        this.content = content;
        // Version and created default to the current time when null; every other value is kept as
        // given.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.remove = remove;
    }

    public LanguageBean(Language language) {
        // A Language without a container yields a null container id.
        this(language.getId()
                , language.getContainer() != null ? language.getContainer().getId() : null
                , language.getContent()
                , language.getVersion()
                , language.getCreated()
                , language.getRemove());
    }

    public LanguageBean(LanguageBean container) {
        this(container.getId()
                , container.getContainerId()
                , container.getContent()
                , container.getVersion()
                , container.getCreated()
                , container.getRemove());
    }

    @Override
    public LanguageBean getCopyForChange() {
        // Editing must go through this copy, because its change map is created here; the copy
        // shares no state with this bean apart from the same Date objects.
        LanguageBean containerBean = new LanguageBean(this);
        containerBean.allowChanges(true);

        return containerBean;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Long getContainerId() {
        return containerId;
    }

    public void setContainerId(Long containerId) {
        // The key "container" pairs with setContainerDirect when saveChanges updates the bean, and
        // it is also the property name set on the entity clone.
        changeProperty(EDITABLE_FIELD_CONTAINER, containerId, this.containerId);
    }

    public void setContainerDirect(Long containerId) {
        this.containerId = containerId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        changeProperty("content", content, this.content);
    }

    public void setContentDirect(String content) {
        this.content = content;
    }

    @Override
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    public Date getRemove() {
        return remove;
    }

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

        LanguageBean container = (LanguageBean) o;

        // Two beans whose ids are both null compare equal.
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
