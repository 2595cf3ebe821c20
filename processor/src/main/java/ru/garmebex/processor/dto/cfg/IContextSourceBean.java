/*
 * Describes where an execution context takes its values from and how far it has read them. It is
 * itself an IValue whose type and value can be set through the copy.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemoveGet;

/**
 * One input of an execution context. Sources form a tree (parentId) ordered by mainOrder within
 * their siblings. sourceId is the source configuration or source execution context, depending on
 * the source type. The setters work only on the copy returned by getCopyForChange.
 */
public interface IContextSourceBean extends IIdGet, IRemoveGet, IValue {
    /**
     * The id of the execution context that owns this source.
     */
    Long getExecutionContextId();

    void setExecutionContextId(Long executionContextId);

    /**
     * Orders this source only among the siblings that share its parentId.
     */
    Long getMainOrder();

    void setMainOrder(Long mainOrder);

    SourceType getSourceType();

    void setSourceType(SourceType sourceType);

    Long getParentId();

    void setParentId(Long parentId);

    Long getSourceId();

    void setSourceId(Long sourceId);

    /**
     * Whether a new command of the source starts the owning execution context.
     */
    Boolean getEventDriven();

    void setEventDriven(Boolean eventDriven);

    /**
     * The position of the last source command taken; it only moves forward.
     */
    Long getLastCommandPosition();

    void setLastCommandPosition(Long lastCommandPosition);

    SourceGetType getGetType();

    void setGetType(SourceGetType getType);

    Integer getCountLast();

    void setCountLast(Integer countLast);

    void setType(ValueType type);

    /**
     * Used together with setType to set the value this source holds as an IValue.
     */
    void setValue(Object value);

    /**
     * A parameter whose type depends on the source type, e.g. the List&lt;String&gt; of field names
     * of an OBJECT_ARRAY source; it is returned as the type the caller expects.
     */
    <T> T getAdditionalParam();

    /**
     * Takes any Object, while getAdditionalParam is cast to whatever type the caller assigns it
     * to, so a mismatch shows up as ClassCastException at the caller.
     */
    void setAdditionalParam(Object additionalParam);

    Date getCreated();

    /**
     * Make edits on the returned copy; the bean it came from is not the one to change.
     */
    IContextSourceBean getCopyForChange();
}
