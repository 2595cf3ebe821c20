/*
 * Adds lifecycle calls and direct lookup of stored ContextSource entities, all of them or one by
 * key, to the tools it extends.
 */
package ru.garmebex.core.service.execution;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.processor.ext.ContextSourceExtTools;

public interface ContextSourceService extends ContextSourceExtTools {

    void init();

    void stop();

    List<ContextSource> getAllDAO();

    Optional<ContextSource> findOneDAO(Long keyId);
    
    void clean();

    void sync();

}
