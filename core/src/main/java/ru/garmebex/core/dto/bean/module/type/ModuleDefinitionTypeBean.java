/*
 * Holds a getter-only snapshot of a module definition type: its name, type string, description
 * message ids, min/max limits for sources, managed execution contexts and managed configurations,
 * and three lists of element beans. The bean is built either from the persisted entity, which is
 * flattened into ids and element beans, or from another bean. Both paths go through the main
 * constructor, where nulls are normalised. Equality rests on the id alone.
 */
package ru.garmebex.core.dto.bean.module.type;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.module.type.ModuleDefinitionType;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;

public class ModuleDefinitionTypeBean implements IModuleDefinitionTypeBean {
    private Long id;
    private String moduleDefinitionName;
    private String type;
    /**
     * Ids of Message entities, not message text; the entity constructor maps each Message to its
     * id.
     */
    private List<Long> description;
    private Integer minCountSources;
    private Integer maxCountSources;
    private Integer minCountManagedExecutionContexts;
    private Integer maxCountManagedExecutionContexts;
    private Integer minCountManagedConfigurations;
    private Integer maxCountManagedConfigurations;
    private List<ModuleDefinitionTypeElementBean> sources;
    private List<ModuleDefinitionTypeElementBean> output;
    private List<ModuleDefinitionTypeElementBean> ecs;
    private Date version;
    private Date created;
    /**
     * Only ever assigned null, in the constructor, so getRemove returns null on every instance.
     */
    private Date remove;

    public ModuleDefinitionTypeBean(Long id, String moduleDefinitionName, String type, List<Long> description,
                                    Integer minCountSources, Integer maxCountSources,
                                    Integer minCountManagedExecutionContexts, Integer maxCountManagedExecutionContexts,
                                    Integer minCountManagedConfigurations, Integer maxCountManagedConfigurations,
                                    List<ModuleDefinitionTypeElementBean> sources, List<ModuleDefinitionTypeElementBean> output,
                                    List<ModuleDefinitionTypeElementBean> ecs, Date version, Date created) {
        this.id = id;
        this.moduleDefinitionName = moduleDefinitionName;
        this.type = type;
        // A null description becomes a fresh empty list, but a non-null one is kept as the same
        // list object. The three element lists below are copied instead.
        this.description = description != null ? description : new ArrayList<>();
        // Missing limits default to 0, so none of the six count getters returns null; for example,
        // a null maxCountSources reads back as 0.
        this.minCountSources = minCountSources != null ? minCountSources : 0;
        this.maxCountSources = maxCountSources != null ? maxCountSources : 0;
        this.minCountManagedExecutionContexts = minCountManagedExecutionContexts != null ? minCountManagedExecutionContexts : 0;
        this.maxCountManagedExecutionContexts = maxCountManagedExecutionContexts != null ? maxCountManagedExecutionContexts : 0;
        this.minCountManagedConfigurations = minCountManagedConfigurations != null ? minCountManagedConfigurations : 0;
        this.maxCountManagedConfigurations = maxCountManagedConfigurations != null ? maxCountManagedConfigurations : 0;
        // Shallow copy: the new list is independent of the argument, but the element beans inside
        // it are the same instances.
        this.sources = sources != null ? new ArrayList<>(sources) : new ArrayList<>();
        this.output = output != null ? new ArrayList<>(output): new ArrayList<>();
        this.ecs = ecs != null ? new ArrayList<>(ecs) : new ArrayList<>();
        this.version = version;
        this.created = created;
        this.remove = null;
    }

    /**
     * Copies through getters. The description list ends up shared with the source bean, while
     * sources, output and ecs get new lists holding the same element beans.
     */
    public ModuleDefinitionTypeBean(ModuleDefinitionTypeBean bean) {
        this(bean.getId(), bean.getModuleDefinitionName(), bean.getType(), bean.getDescription(),
                bean.getMinCountSources(), bean.getMaxCountSources(),
                bean.getMinCountManagedExecutionContexts(), bean.getMaxCountManagedExecutionContexts(),
                bean.getMinCountManagedConfigurations(), bean.getMaxCountManagedConfigurations(),
                bean.getSources(), bean.getOutput(), bean.getEcs(), bean.getVersion(), bean.getCreated());
    }

    /**
     * Flattens an entity: the module definition becomes its name, and each description Message
     * becomes its id. Every source, output and ec element is converted by the element bean's
     * entity constructor, which also converts their nested children. getModuleDefinition and the
     * four collection getters must return non-null, or a NullPointerException is thrown here.
     */
    public ModuleDefinitionTypeBean(ModuleDefinitionType bean) {
        this(bean.getId(), bean.getModuleDefinition().getName(), bean.getType(),
                bean.getDescription().stream().map(Message::getId).collect(Collectors.toList()),
                bean.getMinCountSources(), bean.getMaxCountSources(),
                bean.getMinCountManagedExecutionContexts(), bean.getMaxCountManagedExecutionContexts(),
                bean.getMinCountManagedConfigurations(), bean.getMaxCountManagedConfigurations(),
                bean.getSources().stream().map(ModuleDefinitionTypeElementBean::new).collect(Collectors.toList()),
                bean.getOutput().stream().map(ModuleDefinitionTypeElementBean::new).collect(Collectors.toList()),
                bean.getEcs().stream().map(ModuleDefinitionTypeElementBean::new).collect(Collectors.toList()),
                bean.getVersion(), bean.getCreated());
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getModuleDefinitionName() {
        return moduleDefinitionName;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * Returns the internal list itself, so changes made by a caller change this bean; the same
     * holds for getSources, getOutput and getEcs.
     */
    public List<Long> getDescription() {
        return description;
    }

    @Override
    public Integer getMinCountSources() {
        return minCountSources;
    }

    @Override
    public Integer getMaxCountSources() {
        return maxCountSources;
    }

    @Override
    public Integer getMinCountManagedExecutionContexts() {
        return minCountManagedExecutionContexts;
    }

    @Override
    public Integer getMaxCountManagedExecutionContexts() {
        return maxCountManagedExecutionContexts;
    }

    @Override
    public Integer getMinCountManagedConfigurations() {
        return minCountManagedConfigurations;
    }

    @Override
    public Integer getMaxCountManagedConfigurations() {
        return maxCountManagedConfigurations;
    }

    public List<ModuleDefinitionTypeElementBean> getSources() {
        return sources;
    }

    public List<ModuleDefinitionTypeElementBean> getOutput() {
        return output;
    }

    public List<ModuleDefinitionTypeElementBean> getEcs() {
        return ecs;
    }

    @Override
    public Date getVersion() {
        return version;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getRemove() {
        return remove;
    }

    /**
     * Identity is the id alone: beans with equal ids are equal even when every other field
     * differs, and two beans with null ids are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleDefinitionTypeBean that = (ModuleDefinitionTypeBean) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Consistent with equals; a null id hashes to 31, because Objects.hash wraps it in a
     * one-element array.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Object.clone copies field references, so a successful clone shares all its lists with this
     * bean.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
