/*
 * Describes one example of a module definition: the type string it shows, its description, its
 * example settings, variables, sources and expected output, and how many managed execution
 * contexts and configurations it uses. The main constructor replaces null lists with empty ones
 * and stamps version and created. The no-argument constructor goes through it with nulls, so a
 * fresh instance has empty lists but a null definition, type and counts. Equality and hashing use
 * only the id.
 */
package ru.garmebex.core.dto.entity.module.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IRemove;

public class ModuleDefinitionExample implements IId, IDate, IRemove, Serializable {

    private Long id;

    @NotNull(message = "{error.field.empty}")
    private ModuleDefinition moduleDefinition;
    @NotNull(message = "{error.date.null}")
    private String type;

    private List<Message> description;
    private List<ModuleDefinitionExampleSetting> settings;
    private List<ModuleDefinitionExampleVariable> variables;
    /**
     * The constructor turns a null here into an empty list, and an empty list passes validation;
     * setSources(null) can still bring the null back.
     */
    @NotNull(message = "{error.collection.null}")
    private List<ModuleDefinitionExampleSource> sources;
    @NotNull(message = "{error.collection.null}")
    private List<ModuleDefinitionExampleMessage> output;

    /**
     * Both counts stay null unless they are given, so an instance from the no-argument constructor
     * fails validation until they are set; any value from 0 up passes.
     */
    @NotNull(message = "{error.field.null}")
    @Min(value = 0, message = "{error.integer.min}")
    private Integer countManagedExecutionContexts;

    @NotNull(message = "{error.field.null}")
    @Min(value = 0, message = "{error.integer.min}")
    private Integer countManagedConfigurations;

    @NotNull(message = "{error.date.null}")
    private Date version;
    @NotNull(message = "{error.date.null}")
    private Date created;
    private Date remove;

    public ModuleDefinitionExample(ModuleDefinition moduleDefinition, String type,
                                   List<Message> description,
                                   List<ModuleDefinitionExampleSetting> settings,
                                   List<ModuleDefinitionExampleVariable> variables,
                                   List<ModuleDefinitionExampleSource> sources,
                                   List<ModuleDefinitionExampleMessage> output,
                                   Integer countManagedExecutionContexts,
                                   Integer countManagedConfigurations) {
        this.moduleDefinition = moduleDefinition;
        this.type = type;
        // Non-null lists are stored as given, not copied, so the caller still holds a live
        // reference to the same list this object uses. Only a null is replaced, each with its own
        // new ArrayList.
        this.description = (description != null ? description : new ArrayList<>());
        this.settings = (settings != null ? settings : new ArrayList<>());
        this.variables = (variables != null ? variables : new ArrayList<>());
        this.sources = (sources != null ? sources : new ArrayList<>());
        this.output = (output != null ? output : new ArrayList<>());
        this.countManagedExecutionContexts = countManagedExecutionContexts;
        this.countManagedConfigurations = countManagedConfigurations;

        // version and created come from two separate new Date() calls, so they can differ by a
        // millisecond.
        this.version = new Date();
        this.created = new Date();
        this.remove = null;    
    }

    /**
     * Passes null for all nine arguments, so the defaults above apply: five empty lists and null
     * for everything else.
     */
    public ModuleDefinitionExample() {
        this(null, null,
                null,
                null, null, null,
                null, null, null);
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ModuleDefinition getModuleDefinition() {
        return moduleDefinition;
    }

    public void setModuleDefinition(ModuleDefinition moduleDefinition) {
        this.moduleDefinition = moduleDefinition;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Message> getDescription() {
        return description;
    }

    public void setDescription(final List<Message> description) {
        this.description = description;
    }

    public List<ModuleDefinitionExampleSetting> getSettings() {
        return settings;
    }

    public void setSettings(final List<ModuleDefinitionExampleSetting> settings) {
        this.settings = settings;
    }

    public List<ModuleDefinitionExampleVariable> getVariables() {
        return variables;
    }

    public void setVariables(final List<ModuleDefinitionExampleVariable> variables) {
        this.variables = variables;
    }

    public List<ModuleDefinitionExampleSource> getSources() {
        return sources;
    }

    /**
     * Stores the list with no null check, unlike the constructor.
     */
    public void setSources(List<ModuleDefinitionExampleSource> sources) {
        this.sources = sources;
    }

    public List<ModuleDefinitionExampleMessage> getOutput() {
        return output;
    }

    public void setOutput(List<ModuleDefinitionExampleMessage> output) {
        this.output = output;
    }

    public Integer getCountManagedExecutionContexts() {
        return countManagedExecutionContexts;
    }

    public void setCountManagedExecutionContexts(Integer countManagedExecutionContexts) {
        this.countManagedExecutionContexts = countManagedExecutionContexts;
    }

    public Integer getCountManagedConfigurations() {
        return countManagedConfigurations;
    }

    public void setCountManagedConfigurations(Integer countManagedConfigurations) {
        this.countManagedConfigurations = countManagedConfigurations;
    }
    
    public Date getVersion() {
        return version;
    }

    @Override
    public void setVersion(final Date version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public Date getRemove() {
        return remove;
    }

    public void setRemove(Date remove) {
        this.remove = remove;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires exactly the same class, so a subclass instance never equals this one. Two
        // instances with null ids are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ModuleDefinitionExample that = (ModuleDefinitionExample) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the id in an array, so a null id hashes to 31, not 0.
        return Objects.hash(getId());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: the lists and the definition are shared with the original, and the
        // id is the same, so the copy equals the original.
        return super.clone();
    }
}
