/*
 * Entity for one source of a module example, holding its ordered list of source actions. Each
 * action refers back to its source, and the source refers back to its example. Actions start as an
 * empty list and are filled either through the live list from getActions or by replacing the list
 * with setActions. Equality and hashing rest on the id alone.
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
 * One source of a module example: the actions it delivers, in order.
 */
public class ModuleDefinitionExampleSource implements IId, IDate, Serializable {

    private Long id;

    @NotNull(message = "{error.field.empty}")
    private ModuleDefinitionExample example;

    @NotNull(message = "{error.collection.null}")
    private List<ModuleDefinitionExampleSourceAction> actions;

    @NotNull(message = "{error.date.null}")
    private Date version;

    @NotNull(message = "{error.date.null}")
    private Date created;

    /**
     * Starts with no actions; they are set after construction.
     */
    public ModuleDefinitionExampleSource(ModuleDefinitionExample example) {
        this.example = example;
        // This is a mutable ArrayList, so actions can also be added through getActions without
        // calling setActions.
        this.actions = new ArrayList<>();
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

    public ModuleDefinitionExample getExample() {
        return example;
    }

    public List<ModuleDefinitionExampleSourceAction> getActions() {
        // Returns the stored list itself, so changes made through it change this source.
        return actions;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setActions(List<ModuleDefinitionExampleSourceAction> actions) {
        this.actions = actions;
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
     * Only the id counts; sources with null ids are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleDefinitionExampleSource that = (ModuleDefinitionExampleSource) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Uses only the id, as equals does, so two sources with equal ids always hash alike.
        return Objects.hash(getId());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Here super.clone is Object.clone, which copies fields one by one, so a clone shares the
        // example and the actions list with this source.
        return super.clone();
    }

}
