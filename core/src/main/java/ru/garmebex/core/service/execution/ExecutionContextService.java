/*
 * Declares lifecycle calls (init, stop, clean, sync) and entity-level lookups for execution
 * contexts, beside the processor-facing extension tools; DEFAULT_NAME holds the name "default".
 */
package ru.garmebex.core.service.execution;

import java.util.List;
import java.util.Optional;

import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.processor.ext.ExecutionContextExtTools;

public interface ExecutionContextService extends ExecutionContextExtTools {

    String DEFAULT_NAME = "default";

    void init();

    void stop();

    List<ExecutionContext> getAllDAO();

    Optional<ExecutionContext> findOneDAO(Long id);

    List<ExecutionContext> findDAOAll(List<Long> id);

    void clean();

    void sync();

}
