/*
 * Entity holding the text of one message code in one locale. Both constructors stamp version and
 * created with the current time; the no-argument one does so by calling the three-argument one.
 * Equality and hashing rest on the id alone, so two saved records are equal exactly when their ids
 * match.
 */
package ru.garmebex.core.dto.entity.utils;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;

/**
 * Text of one message code in one locale, for example the English description of a module. The
 * id is assigned by the repository on the first save.
 */
public class Message implements IId, IDate, Serializable {

    private Long id;

    @NotNull(message = "{error.field.null}")
    private String code;

    @NotNull(message = "{error.field.null}")
    private String locale;

    @NotNull(message = "{error.field.null}")
    private String value;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    public Message(String code, String locale, String value) {
        this.code = code;
        this.locale = locale;
        this.value = value;
        // Version and created get two separate Date objects, so changing one through its getter
        // leaves the other unchanged.
        this.version = new Date();
        this.created = new Date();
    }

    /**
     * Leaves code, locale and value null, so validation fails until they are set.
     */
    public Message() {
        this(null, null, null);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getVersion() {
        return version;
    }

    @Override
    public void setVersion(Date version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Only the id counts, so unsaved messages with null ids are all equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass test, an instance of a subclass never equals a plain Message,
        // even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        return Objects.equals(getId(), message.getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals. Setting the id after the message went into a hash
        // set or became a map key makes it unfindable there.
        return Objects.hash(getId());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Here super.clone is Object.clone, a field-by-field copy, so the clone shares the same
        // Date objects as this message.
        return super.clone();
    }

}
