/*
 * Represents a source within a module definition example, holding an ordered list of actions plus
 * an id and stamps. It sits between the example and the actions in the chain example, sources,
 * actions, messages. Copying or converting a source rebuilds each action, which in turn rebuilds
 * each message, so nothing below the source is shared with the input. Equality uses only the id,
 * with an exact class match.
 */
package ru.garmebex.core.dto.bean.module.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleSource;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;

public class ModuleDefinitionExampleSourceBean implements IIdGet, IDateGet {

    private Long id;
    private List<ModuleDefinitionExampleSourceActionBean> actions;
    private Date version;
    private Date created;

    public ModuleDefinitionExampleSourceBean(Long id, List<ModuleDefinitionExampleSourceActionBean> actions, Date version, Date created) {
        this.id = id;
        // The action list is copied shallowly, so the caller keeps ownership of the list but not
        // of its order here. Null stamps become the current time.
        this.actions = actions != null ? new ArrayList<>(actions) : new ArrayList<>();
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
    }

    public ModuleDefinitionExampleSourceBean(ModuleDefinitionExampleSourceBean moduleDefinitionExampleSource) {
        // Each action goes through the action copy constructor, which also copies that action's
        // messages, so the copy shares no action or message beans with the source.
        this(moduleDefinitionExampleSource.getId(),
                moduleDefinitionExampleSource.getActions().stream().map(ModuleDefinitionExampleSourceActionBean::new).collect(Collectors.toList()),
                moduleDefinitionExampleSource.getVersion(),
                moduleDefinitionExampleSource.getCreated());
    }

    public ModuleDefinitionExampleSourceBean(ModuleDefinitionExampleSource moduleDefinitionExampleSource) {
        // The entity's actions must be non-null, because the list is streamed without a check.
        // Each action is converted by the action bean's entity constructor in list order.
        this(moduleDefinitionExampleSource.getId(),
                moduleDefinitionExampleSource.getActions().stream().map(ModuleDefinitionExampleSourceActionBean::new).collect(Collectors.toList()),
                moduleDefinitionExampleSource.getVersion(),
                moduleDefinitionExampleSource.getCreated());
    }

    @Override
    public Long getId() {
        return id;
    }

    public List<ModuleDefinitionExampleSourceActionBean> getActions() {
        return actions;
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModuleDefinitionExampleSourceBean that = (ModuleDefinitionExampleSourceBean) o;

        // Two sources with null ids are equal, and both then hash to 31.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
