/*
 * Holds one localized message, made of a code, a locale and a text value, as an editable bean.
 * Setters come in two kinds. setCode, setLocale and setValue pass the new and old values to
 * changeProperty, inherited from EditableBean. The Direct variants write the field straight away.
 * Editable copies come from getCopyForChange.
 */
package ru.garmebex.core.dto.bean.utils;

import java.util.Date;
import java.util.Objects;

import ru.garmebex.core.dto.bean.EditableBean;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;

public class MessageBean extends EditableBean<MessageBean> implements IIdGet, IDateGet {
    private Long id;
    private String code;
    private String locale;
    private String value;
    private Date version;
    private Date created;

    public MessageBean(Long id, String code, String locale, String value, Date version, Date created) {
        this.id = id;
        this.code = code;
        this.locale = locale;
        this.value = value;
        // Missing timestamps default to the moment of construction, so converting an entity with a
        // null version stamps it with the current time.
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
    }

    public MessageBean(MessageBean message) {
        this(message.getId(), message.getCode(), message.getLocale(), message.getValue(), message.getVersion(), message.getCreated());
    }

    public MessageBean(Message message) {
        this(message.getId(), message.getCode(), message.getLocale(), message.getValue(), message.getVersion(), message.getCreated());
    }

    /**
     * Builds the copy through the copy constructor and calls allowChanges(true) on the copy only,
     * not on this instance.
     */
    @Override
    public MessageBean getCopyForChange() {
        MessageBean copy = new MessageBean(this);
        copy.allowChanges(true);
        return copy;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Does not assign code here; the property name, new value and old value are handed to
     * changeProperty. setCodeDirect writes the field unconditionally.
     */
    public void setCode(String code) {
        changeProperty("code", code, this.code);
    }

    public void setCodeDirect(String code) {
        this.code = code;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        changeProperty("locale", locale, this.locale);
    }

    public void setLocaleDirect(String locale) {
        this.locale = locale;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        changeProperty("value", value, this.value);
    }

    public void setValueDirect(String value) {
        this.value = value;
    }

    @Override
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    /**
     * Equality and hash use only the id, read through getId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        MessageBean that = (MessageBean) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
