/*
 * Object-path filter holding a list of path strings. The constructor copies the given list or
 * starts an empty one, and the type is fixed to OBJECT_PATHS.
 */
package ru.garmebex.core.dto.entity.execution.filter;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotEmpty;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.ContextSource;

public class SourceFilterObjectPaths extends SourceFilter {

    @NotEmpty
    private List<String> paths;

    public SourceFilterObjectPaths(final Long id, final ContextSource contextSource, final Long order, final List<String> paths) {
        super(id, contextSource, order, SourceFilterType.OBJECT_PATHS, null, null);
        this.paths = paths != null ? new ArrayList<>(paths) : new ArrayList<>();
    }

    public SourceFilterObjectPaths() {
        this(null, null, null, null);
    }

    public List<String> getPaths() {
        return paths;
    }

    /**
     * Stores the given list reference as is, unlike the constructor, which copies.
     */
    public void setPaths(final List<String> paths) {
        this.paths = paths;
    }

}
