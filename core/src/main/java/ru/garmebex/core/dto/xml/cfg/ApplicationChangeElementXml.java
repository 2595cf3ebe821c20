/*
 * Holds one change element of an application configuration, mapped by field access to a
 * changeElement XML element. The full constructor fills the type, action, target path, position
 * and value, and turns a missing position into -1. The no-argument constructor, which JAXB uses
 * before reading fields, routes through it, so a new instance starts with position -1 and every
 * other field null.
 */
package ru.garmebex.core.dto.xml.cfg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;

/**
 * Элемент, отвечающий изменение поведения системы по изменению для указанного
 * модуля
 */
@XmlRootElement(name = "changeElement")
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationChangeElementXml {

    private ChangeElementType type;
    private ChangeElementAction action;
    private String targetPath;
    private Integer position;
    private String value;

    public ApplicationChangeElementXml(ChangeElementType type, ChangeElementAction action, String targetPath, Integer position, String value) {
        this.type = type;
        this.action = action;
        this.targetPath = targetPath;
        // A null position becomes -1, so after construction callers test for -1 rather than null,
        // while an explicit 0 stays 0.
        this.position = position != null ? position : -1;
        this.value = value;
    }

    public ApplicationChangeElementXml() {
        this(null, null, null, null, null);
    }

    public ChangeElementType getType() {
        return type;
    }

    public void setType(ChangeElementType type) {
        this.type = type;
    }

    public ChangeElementAction getAction() {
        return action;
    }

    public void setAction(ChangeElementAction action) {
        this.action = action;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Stores the argument as given, with no -1 substitution, so position can hold null after this
     * call.
     */
    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
