/*
 * Entity for one action of an example source, holding the ordered messages it delivers. It refers
 * back to its source, which holds the actions in turn. Messages start as an empty list and are
 * filled either through the live list from getMessages or by replacing the list with setMessages.
 * Equality and hashing rest on the id alone.
 */
package ru.garmebex.core.dto.entity.module.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;

/**
 * One action of an example source: the messages it carries, in order.
 */
public class ModuleDefinitionExampleSourceAction implements IId, IDate, Serializable {

    private Long id;

    @NotNull(message = "{error.field.empty}")
    private ModuleDefinitionExampleSource source;

    @NotNull(message = "{error.collection.null}")
    private List<ModuleDefinitionExampleMessage> messages;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * Starts with no messages; they are set after construction.
     */
    public ModuleDefinitionExampleSourceAction(ModuleDefinitionExampleSource source) {
        this.source = source;
        // This is a mutable ArrayList, so messages can be appended through getMessages.
        this.messages = new ArrayList<>();
        this.version = new Date();
        this.created = new Date();
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ModuleDefinitionExampleSource getSource() {
        return source;
    }

    public List<ModuleDefinitionExampleMessage> getMessages() {
        // Callers get the live list, so edits made through it change this action.
        return messages;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setMessages(List<ModuleDefinitionExampleMessage> messages) {
        this.messages = messages;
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

    /**
     * Only the id counts; actions with null ids are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleDefinitionExampleSourceAction that = (ModuleDefinitionExampleSourceAction) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Uses only the id, as equals does, so two actions with equal ids always hash alike.
        return Objects.hash(getId());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Here super.clone is Object.clone, which copies fields one by one, so a clone shares the
        // source and the messages list with this action.
        return super.clone();
    }

}
