/*
 * Declares init, stop, clean and sync lifecycle calls plus id lookup of source filters, extending
 * SourceFilterExtTools.
 */
package ru.garmebex.core.service.execution;

import java.util.Optional;

import ru.garmebex.core.dto.entity.execution.filter.SourceFilter;
import ru.garmebex.processor.ext.SourceFilterExtTools;

public interface SourceFilterService extends SourceFilterExtTools {
    void init();

    void stop();

    Optional<SourceFilter> findOneDAO(Long id);

    void clean();

    void sync();
}
