/*
 * Represents one action inside an example source, holding an ordered list of message beans plus an
 * id and stamps. The copy and entity constructors convert each message through the matching
 * ModuleDefinitionExampleMessageBean constructor, so the resulting messages are new objects. All
 * three constructors end in the four-argument one, which copies the list and fills null stamps
 * with the current time. Equality uses only the id, with an exact class match.
 */
package ru.garmebex.core.dto.bean.module.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.core.dto.entity.module.example.ModuleDefinitionExampleSourceAction;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;

public class ModuleDefinitionExampleSourceActionBean implements IIdGet, IDateGet {

    private Long id;
    private List<ModuleDefinitionExampleMessageBean> messages;
    private Date version;
    private Date created;

    public ModuleDefinitionExampleSourceActionBean(Long id, List<ModuleDefinitionExampleMessageBean> messages, Date version, Date created) {
        this.id = id;
        // The list is copied so that adding or removing messages on the caller's list does not
        // change this action. The message objects themselves are not copied here.
        this.messages = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
    }

    public ModuleDefinitionExampleSourceActionBean(ModuleDefinitionExampleSourceActionBean moduleDefinitionExampleSourceAction) {
        // Mapping and collecting keep the source's order, so message n of the copy corresponds to
        // message n of the source.
        this(moduleDefinitionExampleSourceAction.getId(),
                moduleDefinitionExampleSourceAction.getMessages().stream().map(ModuleDefinitionExampleMessageBean::new).collect(Collectors.toList()),
                moduleDefinitionExampleSourceAction.getVersion(),
                moduleDefinitionExampleSourceAction.getCreated());
    }

    public ModuleDefinitionExampleSourceActionBean(ModuleDefinitionExampleSourceAction moduleDefinitionExampleSourceAction) {
        // The entity's message list must be non-null, because it is streamed directly.
        this(moduleDefinitionExampleSourceAction.getId(),
                moduleDefinitionExampleSourceAction.getMessages().stream().map(ModuleDefinitionExampleMessageBean::new).collect(Collectors.toList()),
                moduleDefinitionExampleSourceAction.getVersion(),
                moduleDefinitionExampleSourceAction.getCreated());
    }

    @Override
    public Long getId() {
        return id;
    }

    public List<ModuleDefinitionExampleMessageBean> getMessages() {
        return messages;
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
        // The classes must match exactly, so subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        ModuleDefinitionExampleSourceActionBean that = (ModuleDefinitionExampleSourceActionBean) o;

        // Two actions with null ids are equal.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
