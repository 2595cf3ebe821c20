/*
 * Holds one piece of text content tied to a Container, with a removal date and version and
 * creation timestamps, and compares instances by id alone. The constructors chain to the
 * five-argument form, which sets remove to null and fills missing dates with the current time.
 * Container and content get no defaults and stay null until set, which the NotNull rules reject.
 */
package ru.garmebex.core.dto.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IRemove;

public class Language implements IId, IDate, IRemove, Serializable
{
    private Long id;

    @NotNull(message = "{error.value.null}")
    private Container container;

    @NotNull(message = "{error.value.null}")
    private String content;

    private Date remove;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    @XmlTransient
    private Long initDataContainerId = null;

    public Language(Long id, Container container, String content, Date version, Date created)
    {
        this.id = id;
        this.container = container;
        this.content = content;
        this.remove = null;
        this.version = (version != null) ? version : new Date();
        this.created = (created != null) ? created : new Date();
    }

    public Language(Long id, Container container, String content)
    {
        this(id, container, content, null, null);
    }

    public Language()
    {
        // Leaves container and content null, so an instance built this way fails validation until
        // both are set.
        this(null, null, null, null, null);
    }

    @Override
    public Long getId() {return id;}
    public void setId(Long id) {this.id = id;}

    public Container getContainer() {return container;}
    public void setContainer(Container container) {this.container = container;}

    public String getContent() {return content;}
    public void setContent(String content) {this.content = content;}

    public Date getRemove() {return remove;}
    public void setRemove(Date delete) {this.remove = delete;}

    public Date getVersion() {return version;}
    /**
     * Marked as an override, so an implemented interface declares setVersion, and changing its
     * signature breaks that contract.
     */
    @Override
    public void setVersion(Date version) {this.version = version;}

    public Date getCreated() {return created;}
    public void setCreated(Date created) {this.created = created;}

    public Long getInitDataContainerId() {return initDataContainerId;}
    public void setInitDataContainerId(Long initDataContainerId) {this.initDataContainerId = initDataContainerId;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Language container = (Language) o;
        // Equality ignores container and content: only ids are compared, and two null ids count as
        // equal.
        return Objects.equals(getId(), container.getId());
    }
    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

    @Override
    public String toString() {
        return "Language[" +
                "id=" + id +
                ", container=" + (container != null ? container.getName() : null) +
                ", date=" + version +
                ", create=" + created +
                ']';
    }

    /**
     * Shallow copy through Object.clone when the class is Cloneable, sharing the container and
     * dates with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
