/*
 * Models one named node that may point to a parent node of the same type, with an enable flag, a
 * removal date and version and creation timestamps. The constructors chain to the six-argument
 * form, which supplies defaults, so new instances start with remove null and non-null enable,
 * version and created. Equality and hashing rest on the id alone.
 */
package ru.garmebex.core.dto.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlTransient;

import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.ITools;

public class Container implements IId, ITools, Serializable
{
    private Long id;

    private Container parent;

    @NotBlank(message = "{error.string.empty}")
    @Pattern.List({
            // Rejects names containing a dot, slash, backslash, backtick, question mark, asterisk,
            // angle bracket, pipe, double quote, NUL, newline, carriage return, tab or form feed.
            // An empty string passes here and is caught by NotBlank.
            @Pattern(regexp = "^[^./\\n\\r\\t\0\\f`?*\\\\<>|\"]*$", message = "{error.string.pattern.simple}"),
            @Pattern(regexp = "^[^_]?(?!.*__.*).*[^_]?$", message = "{error.string.pattern.simple}"),
            @Pattern(regexp = "^[^:]?(?!.*::.*).*[^:]?$", message = "{error.string.pattern.simple}"),
    })
    private String name;

    private Date remove;

    @NotNull(message = "{error.field.null}")
    private Boolean enable;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    @XmlTransient
    private Long initDataParentId = null;

    public Container(Long id, Container parent, String name, Boolean enable, Date version, Date created)
    {
        this.id = id;
        this.parent = parent;
        this.name = name;
        this.remove = null;
        // Null enable becomes true and null dates become the construction time.
        this.enable = (enable != null) ? enable : true;
        this.version = (version != null) ? version : new Date();
        this.created = (created != null) ? created : new Date();
    }

    public Container(Long id, Container parent, String name, Boolean enable)
    {
        this(id, parent, name, enable, null, null);
    }

    public Container()
    {
        this(null, null, null, true);
    }

    @Override
    public Long getId() {return id;}
    public void setId(Long id) {this.id = id;}

    public Container getParent() {return parent;}
    public void setParent(Container parent) {this.parent = parent;}

    public String getName() {return name;}
    public void setName(String name) {this.name = name;}

    @Override
    public Boolean getEnable() {return enable;}
    public void setEnable(Boolean enable) {this.enable = enable;}

    @Override
    public Date getRemove() {return remove;}
    public void setRemove(Date delete) {this.remove = delete;}

    public Date getVersion() {return version;}
    public void setVersion(Date version) {this.version = version;}

    public Date getCreated() {return created;}
    public void setCreated(Date created) {this.created = created;}

    public Long getInitDataParentId() {return initDataParentId;}
    public void setInitDataParentId(Long initDataParentId) {this.initDataParentId = initDataParentId;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Container container = (Container) o;
        // Two instances with the same id are equal whatever their name or parent, and two with
        // null ids are equal as well.
        return Objects.equals(getId(), container.getId());
    }
    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

    @Override
    public String toString() {
        return "Container[" +
                "id=" + id +
                ", name=" + name +
                ", enable=" + enable +
                ", date=" + version +
                ", create=" + created +
                ']';
    }

    /**
     * Delegates to Object.clone, which gives a shallow copy sharing parent and dates if the class
     * is Cloneable and throws otherwise.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
