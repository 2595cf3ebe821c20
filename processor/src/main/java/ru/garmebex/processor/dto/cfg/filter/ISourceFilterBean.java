/*
 * Common part of every source filter: its owning source, its position in the filter chain and its
 * kind, which picks the sub-interface.
 */
package ru.garmebex.processor.dto.cfg.filter;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;

/**
 * A filter applied to the values of a context source; the filters of a source apply in mainOrder.
 */
public interface ISourceFilterBean extends IIdGet, IRemove {
    /**
     * The id of the context source whose values this filter applies to.
     */
    Long getContextSourceId();

    Long getMainOrder();

    SourceFilterType getType();
}
