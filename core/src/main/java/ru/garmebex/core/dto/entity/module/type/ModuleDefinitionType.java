/*
 * Describes a type that a module definition offers. It holds a type name, a description, lower and
 * upper bounds on the number of sources, managed execution contexts and managed configurations,
 * and three lists of element trees for sources, output and ecs. The main constructor turns null
 * bounds into 0 and null lists into empty ones, and it copies any given list into a new ArrayList.
 * The no-argument constructor goes through it with nulls, and equality and hashing depend only on
 * the id.
 */
package ru.garmebex.core.dto.entity.module.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import ru.garmebex.core.dto.entity.module.ModuleDefinition;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IDate;
import ru.garmebex.processor.dto.IId;
import ru.garmebex.processor.dto.IRemove;

public class ModuleDefinitionType implements IId, IDate, IRemove, Serializable {

    private Long id;
    @NotNull(message = "{error.field.empty}")
    private ModuleDefinition moduleDefinition;
    @NotBlank(message = "{error.field.empty}")
    private String type;
    private List<Message> description;
    @NotNull
    private Integer minCountSources;
    @NotNull
    private Integer maxCountSources;
    @NotNull
    private Integer minCountManagedExecutionContexts;
    @NotNull
    private Integer maxCountManagedExecutionContexts;
    @NotNull
    private Integer minCountManagedConfigurations;
    @NotNull
    private Integer maxCountManagedConfigurations;
    /**
     * Each list holds ModuleDefinitionTypeElement trees. The constructor does not set each
     * element's mdType to this type, so callers keep that link themselves.
     */
    private List<ModuleDefinitionTypeElement> sources;
    private List<ModuleDefinitionTypeElement> output;
    private List<ModuleDefinitionTypeElement> ecs;

    @NotNull(message = "{error.date.null}")
    private Date version;
    @NotNull(message = "{error.date.null}")
    private Date created;
    private Date remove;

    public ModuleDefinitionType(ModuleDefinition moduleDefinition, String type,
                                List<Message> description, Integer minCountSources, Integer maxCountSources,
                                Integer minCountManagedExecutionContexts, Integer maxCountManagedExecutionContexts,
                                Integer minCountManagedConfigurations, Integer maxCountManagedConfigurations,
                                List<ModuleDefinitionTypeElement> sources, List<ModuleDefinitionTypeElement> output,
                                List<ModuleDefinitionTypeElement> ecs) {
        this.moduleDefinition = moduleDefinition;
        this.type = type;
        // Given lists are copied into new ArrayLists, so later adds or removes on the caller's
        // list do not reach this object, though the elements themselves are shared.
        this.description = description != null ? new ArrayList<>(description) : new ArrayList<>();
        // Each null bound becomes 0 on its own, and the constructor does not compare a min with
        // its max. For example, minCountSources 1 with maxCountSources null yields min 1 and max
        // 0.
        this.minCountSources = minCountSources != null ? minCountSources : 0;
        this.maxCountSources = maxCountSources != null ? maxCountSources : 0;
        this.minCountManagedExecutionContexts = minCountManagedExecutionContexts != null ? minCountManagedExecutionContexts : 0;
        this.maxCountManagedExecutionContexts = maxCountManagedExecutionContexts != null ? maxCountManagedExecutionContexts : 0;
        this.minCountManagedConfigurations = minCountManagedConfigurations != null ? minCountManagedConfigurations : 0;
        this.maxCountManagedConfigurations = maxCountManagedConfigurations != null ? maxCountManagedConfigurations : 0;
        this.sources = sources != null ? new ArrayList<>(sources) : new ArrayList<>();
        this.output = output != null ? new ArrayList<>(output) : new ArrayList<>();
        this.ecs = ecs != null ? new ArrayList<>(ecs) : new ArrayList<>();

        this.version = new Date();
        this.created = new Date();
        this.remove = null;
    }

    /**
     * All twelve arguments are null, so a fresh instance has every bound at 0, three empty element
     * lists, an empty description, and a null definition and type.
     */
    public ModuleDefinitionType() {
        this(null, null, null, null, null,
                null, null, null, null,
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

    public Integer getMinCountSources() {
        return minCountSources;
    }

    public void setMinCountSources(final Integer minCountSources) {
        this.minCountSources = minCountSources;
    }

    public Integer getMaxCountSources() {
        return maxCountSources;
    }

    public void setMaxCountSources(Integer maxCountSources) {
        this.maxCountSources = maxCountSources;
    }

    public Integer getMinCountManagedExecutionContexts() {
        return minCountManagedExecutionContexts;
    }

    public void setMinCountManagedExecutionContexts(Integer minCountManagedExecutionContexts) {
        this.minCountManagedExecutionContexts = minCountManagedExecutionContexts;
    }

    public Integer getMaxCountManagedExecutionContexts() {
        return maxCountManagedExecutionContexts;
    }

    public void setMaxCountManagedExecutionContexts(Integer maxCountManagedExecutionContexts) {
        this.maxCountManagedExecutionContexts = maxCountManagedExecutionContexts;
    }

    public Integer getMinCountManagedConfigurations() {
        return minCountManagedConfigurations;
    }

    public void setMinCountManagedConfigurations(Integer minCountManagedConfigurations) {
        this.minCountManagedConfigurations = minCountManagedConfigurations;
    }

    public Integer getMaxCountManagedConfigurations() {
        return maxCountManagedConfigurations;
    }

    public void setMaxCountManagedConfigurations(Integer maxCountManagedConfigurations) {
        this.maxCountManagedConfigurations = maxCountManagedConfigurations;
    }

    public List<ModuleDefinitionTypeElement> getSources() {
        return sources;
    }

    /**
     * Stores the list itself, without the copy or null replacement that the constructor performs.
     */
    public void setSources(final List<ModuleDefinitionTypeElement> sources) {
        this.sources = sources;
    }

    public List<ModuleDefinitionTypeElement> getOutput() {
        return output;
    }

    public void setOutput(List<ModuleDefinitionTypeElement> output) {
        this.output = output;
    }

    public List<ModuleDefinitionTypeElement> getEcs() {
        return ecs;
    }

    public void setEcs(List<ModuleDefinitionTypeElement> ecs) {
        this.ecs = ecs;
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
        // Requires an exact class match. When both ids are null, two distinct instances are equal
        // and hash alike.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ModuleDefinitionType that = (ModuleDefinitionType) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to Object.clone, which gives a shallow copy that shares all lists and the
        // definition and keeps the id, so the copy equals the original.
        return super.clone();
    }
}
