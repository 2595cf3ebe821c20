/*
 * Base of the source filters: each subclass passes its own SourceFilterType up through the
 * protected constructor, while the shared id, owning source and mainOrder stay settable.
 */
package ru.garmebex.remote.api.dto.execution.filter;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;

/**
 * A filter on the values of a context source. The core tells filters apart by type and then casts
 * to the subclass, so each subclass fixes its type and there is no setter for it.
 */
@Getter
@Setter
public abstract class SourceFilterDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private ContextSourceDTO contextSource;
    private Long mainOrder;
    /**
     * Final, so it is fixed once at construction and travels unchanged through Java serialization.
     */
    private final SourceFilterType type;

    protected SourceFilterDTO(Long id, ContextSourceDTO contextSource, Long mainOrder, SourceFilterType type) {
        this.id = id;
        this.contextSource = contextSource;
        this.mainOrder = mainOrder;
        this.type = type;
    }
}
