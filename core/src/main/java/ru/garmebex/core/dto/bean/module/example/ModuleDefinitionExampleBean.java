/*
 * Represents a module definition example as a tree of beans: settings, variables, sources (which
 * hold actions, which hold messages) and output messages, plus description message ids. The bean
 * can be built from explicit values, deep-copied from another bean, or converted from a
 * ModuleDefinitionExample entity. Both of these paths map each child through that child bean's own
 * copy or entity constructor, so the whole tree is rebuilt level by level. The main constructor
 * stamps fresh dates, and the two other constructors must overwrite them after delegating.
 * Equality uses only the id and requires the exact same class.
 */
package ru.garmebex.core.dto.bean.module.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExample;
import ru.garmebex.core.dto.entity.utils.Message;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemoveGet;

public class ModuleDefinitionExampleBean implements IIdGet, IDateGet, IRemoveGet {

    private Long id;
    private String moduleDefinitionName;
    private String type;
    private List<Long> description;
    private List<ModuleDefinitionExampleSettingBean> settings;
    private List<ModuleDefinitionExampleVariableBean> variables;
    private List<ModuleDefinitionExampleSourceBean> sources;
    private List<ModuleDefinitionExampleMessageBean> output;
    /**
     * The two counts are kept as given and may be null. Unlike the lists, they get no default.
     */
    private Integer countManagedExecutionContexts;
    private Integer countManagedConfigurations;
    private Date version;
    private Date created;
    private Date remove;

    public ModuleDefinitionExampleBean(Long id,
                                       String moduleDefinitionName,
                                       String type,
                                       List<Long> description,
                                       List<ModuleDefinitionExampleSettingBean> settings,
                                       List<ModuleDefinitionExampleVariableBean> variables,
                                       List<ModuleDefinitionExampleSourceBean> sources,
                                       List<ModuleDefinitionExampleMessageBean> output,
                                       Integer countManagedExecutionContexts,
                                       Integer countManagedConfigurations) {
        this.id = id;
        this.moduleDefinitionName = moduleDefinitionName;
        this.type = type;
        // The description list is stored as passed, while the four child lists below are copied
        // into new lists.
        this.description = description != null ? description : new ArrayList<>();
        // These are shallow list copies: the child beans inside are the caller's objects unless
        // the caller already made copies, as both other constructors do.
        this.settings = settings != null ? new ArrayList<>(settings) : new ArrayList<>();
        this.variables = variables != null ? new ArrayList<>(variables) : new ArrayList<>();
        this.sources = sources != null ? new ArrayList<>(sources) : new ArrayList<>();
        this.output = output != null ? new ArrayList<>(output) : new ArrayList<>();
        this.countManagedExecutionContexts = countManagedExecutionContexts;
        this.countManagedConfigurations = countManagedConfigurations;
        // A new bean is stamped with the construction time and is not removed. The copy
        // constructors then take the source's version, created and remove.
        this.version = new Date();
        this.created = new Date();
        this.remove = null;
    }

    /**
     * Each child list is rebuilt through the child's copy constructor, so the settings, variables,
     * sources and output are new objects. The description list is passed as is and ends up shared
     * with the source bean.
     */
    public ModuleDefinitionExampleBean(ModuleDefinitionExampleBean moduleDefinitionExample) {
        this(moduleDefinitionExample.getId(),
                moduleDefinitionExample.getModuleDefinitionName(),
                moduleDefinitionExample.getType(),
                moduleDefinitionExample.getDescription(),
                moduleDefinitionExample.getSettings().stream().map(ModuleDefinitionExampleSettingBean::new).collect(Collectors.toList()),
                moduleDefinitionExample.getVariables().stream().map(ModuleDefinitionExampleVariableBean::new).collect(Collectors.toList()),
                moduleDefinitionExample.getSources().stream().map(ModuleDefinitionExampleSourceBean::new).collect(Collectors.toList()),
                moduleDefinitionExample.getOutput().stream().map(ModuleDefinitionExampleMessageBean::new).collect(Collectors.toList()),
                moduleDefinitionExample.getCountManagedExecutionContexts(),
                moduleDefinitionExample.getCountManagedConfigurations());
        // These assignments run after the delegated constructor has stamped the current time, so
        // they replace those stamps. Because they assign directly, a null version or created on
        // the source stays null here rather than becoming the current time.
        this.version = moduleDefinitionExample.getVersion();
        this.created = moduleDefinitionExample.getCreated();
        this.remove = moduleDefinitionExample.getRemove();
    }

    /**
     * The module definition is read without a null check, so the entity must have one or this
     * throws. The ModuleDefinitionSettingBean entity constructor, by contrast, maps a missing one
     * to a null name. The description messages become their ids, and each child entity is
     * converted by its bean's entity constructor, which recurses down to the action messages.
     */
    public ModuleDefinitionExampleBean(ModuleDefinitionExample moduleDefinitionExample) {
        this(moduleDefinitionExample.getId(),
                moduleDefinitionExample.getModuleDefinition().getName(),
                moduleDefinitionExample.getType(),
                moduleDefinitionExample.getDescription()
                        .stream()
                        .map(Message::getId).collect(Collectors.toList()),
                moduleDefinitionExample.getSettings().stream().map(ModuleDefinitionExampleSettingBean::new).collect(Collectors.toList()),
                moduleDefinitionExample.getVariables().stream().map(ModuleDefinitionExampleVariableBean::new).collect(Collectors.toList()),
                moduleDefinitionExample.getSources().stream().map(ModuleDefinitionExampleSourceBean::new).collect(Collectors.toList()),
                moduleDefinitionExample.getOutput().stream().map(ModuleDefinitionExampleMessageBean::new).collect(Collectors.toList()),
                moduleDefinitionExample.getCountManagedExecutionContexts(),
                moduleDefinitionExample.getCountManagedConfigurations());
        // As in the copy constructor, the entity's stamps and remove date replace the ones set
        // during delegation, and nulls are kept.
        this.version = moduleDefinitionExample.getVersion();
        this.created = moduleDefinitionExample.getCreated();
        this.remove = moduleDefinitionExample.getRemove();
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getModuleDefinitionName() {
        return moduleDefinitionName;
    }

    public String getType() {
        return type;
    }

    public List<Long> getDescription() {
        return description;
    }

    public List<ModuleDefinitionExampleSettingBean> getSettings() {
        return settings;
    }

    public List<ModuleDefinitionExampleVariableBean> getVariables() {
        return variables;
    }

    public List<ModuleDefinitionExampleSourceBean> getSources() {
        return sources;
    }

    public List<ModuleDefinitionExampleMessageBean> getOutput() {
        return output;
    }

    public Integer getCountManagedExecutionContexts() {
        return countManagedExecutionContexts;
    }

    public Integer getCountManagedConfigurations() {
        return countManagedConfigurations;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance is never equal to a plain bean,
        // unlike the isAssignableFrom check in ModuleDefinitionSettingBean.
        if (o == null || getClass() != o.getClass()) return false;

        ModuleDefinitionExampleBean that = (ModuleDefinitionExampleBean) o;

        // Two beans with null ids are equal.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the id in a one-element array, so a null id gives 31 and id 5 gives
        // 31 + 5 = 36.
        return Objects.hash(getId());
    }
}
