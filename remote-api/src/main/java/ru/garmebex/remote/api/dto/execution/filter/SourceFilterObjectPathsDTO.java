/*
 * A path-list filter that fixes its type to OBJECT_PATHS and carries the list of paths.
 */
package ru.garmebex.remote.api.dto.execution.filter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;

/**
 * Filter of type OBJECT_PATHS: the parts of object values at the given paths.
 */
@Getter
@Setter
public class SourceFilterObjectPathsDTO extends SourceFilterDTO {
    private static final long serialVersionUID = 1L;

    private List<String> paths;

    public SourceFilterObjectPathsDTO(Long id, ContextSourceDTO contextSource, Long mainOrder, List<String> paths) {
        super(id, contextSource, mainOrder, SourceFilterType.OBJECT_PATHS);
        // Stored as the same list object, not copied and possibly null, so changes through the
        // caller's reference show here.
        this.paths = paths;
    }
}
