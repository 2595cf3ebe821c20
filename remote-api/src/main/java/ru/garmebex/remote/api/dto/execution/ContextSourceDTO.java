/*
 * Carries one input of an execution context as a mutable bean: Lombok generates a getter and a
 * setter for each field, and the single constructor takes all seventeen values in field order.
 * Nothing checks that the fields matching sourceType are the ones filled, so a reader has to
 * switch on sourceType before choosing source, executionContextSource or the static type and
 * value. No equals, hashCode or toString is generated, so the cycles through parent, childs and
 * filters cause no recursion here, and two sources with the same id are still different objects to
 * a collection.
 */
package ru.garmebex.remote.api.dto.execution;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterDTO;

/**
 * An input of an execution context. sourceType tells where the values come from: source is set
 * only for MODULE_CONFIGURATION, executionContextSource only for EXECUTION_CONTEXT, and (type,
 * value) hold a static value. Sources form a tree through parent and childs; a child's parent and
 * each filter's contextSource are this same object, so the graph has cycles.
 */
@Getter
@Setter
public class ContextSourceDTO implements IValue {
    /**
     * Explicit, so Java serialization checks this fixed number rather than one computed from the
     * shape of the class; changing it makes previously serialized sources fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private ValueType type;
    private Object value;
    private Long id;
    private ExecutionContextDTO executionContext;
    private Long mainOrder;
    private SourceType sourceType;
    private ContextSourceDTO parent;
    private ModuleConfigurationDTO source;
    private ExecutionContextDTO executionContextSource;
    private Boolean eventDriven;
    private Long lastCommandPosition;
    private SourceGetType getType;
    private Integer countLast;
    private Object additionalParam;
    private Date created;
    private List<ContextSourceDTO> childs;
    private List<SourceFilterDTO> filters;

    /**
     * Null childs and filters become empty mutable lists: the core builds a source first and
     * appends its children and filters afterwards.
     */
    public ContextSourceDTO(ValueType type, Object value, Long id, ExecutionContextDTO executionContext,
                            Long mainOrder, SourceType sourceType, ContextSourceDTO parent,
                            ModuleConfigurationDTO source, ExecutionContextDTO executionContextSource,
                            Boolean eventDriven, Long lastCommandPosition, SourceGetType getType, Integer countLast,
                            Object additionalParam, Date created, List<ContextSourceDTO> childs,
                            List<SourceFilterDTO> filters) {
        this.type = type;
        this.value = value;
        this.id = id;
        this.executionContext = executionContext;
        this.mainOrder = mainOrder;
        this.sourceType = sourceType;
        this.parent = parent;
        this.source = source;
        this.executionContextSource = executionContextSource;
        this.eventDriven = eventDriven;
        this.lastCommandPosition = lastCommandPosition;
        this.getType = getType;
        this.countLast = countLast;
        this.additionalParam = additionalParam;
        this.created = created;
        // A non-null list is kept as the same object, not copied, so later additions through the
        // caller's reference show up here and the reverse.
        this.childs = childs != null ? childs : new ArrayList<>();
        this.filters = filters != null ? filters : new ArrayList<>();
    }
}
