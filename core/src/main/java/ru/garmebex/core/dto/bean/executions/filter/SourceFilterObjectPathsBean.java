/*
 * Object-paths filter bean: keeps a list of path strings under the OBJECT_PATHS filter type. Beans
 * come from explicit values, from the SourceFilterObjectPaths entity or from another bean, and all
 * three routes go through the main constructor. getCopyForChange hands out such a copy with
 * allowChanges(true) set on it.
 */
package ru.garmebex.core.dto.bean.executions.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterObjectPaths;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterObjectPathsBean;

public class SourceFilterObjectPathsBean extends SourceFilterBean implements ISourceFilterObjectPathsBean {

    private List<String> paths;

    public SourceFilterObjectPathsBean(
            Long id, Long contextSourceId, Long mainOrder, Date version, Date created, Date remove, List<String> paths) {
        super(id, contextSourceId, mainOrder, SourceFilterType.OBJECT_PATHS, version, created, remove);
        // Copying into a new ArrayList means the constructed bean does not share the caller's or
        // the source bean's list, so a copy from getCopyForChange can be edited without touching
        // the original. A null list becomes an empty one.
        this.paths = (paths != null) ? new ArrayList<>(paths) : new ArrayList<>();
    }

    public SourceFilterObjectPathsBean(SourceFilterObjectPaths obj) {
        this(
                obj.getId(),
                (obj.getContextSource() != null) ? obj.getContextSource().getId() : null,
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getPaths()
        );
    }

    public SourceFilterObjectPathsBean(SourceFilterObjectPathsBean obj) {
        this(
                obj.getId(),
                obj.getContextSourceId(),
                obj.getMainOrder(),
                obj.getVersion(),
                obj.getCreated(),
                obj.getRemove(),
                obj.getPaths()
        );
    }

    @Override
    public SourceFilterObjectPathsBean getCopyForChange() {
        SourceFilterObjectPathsBean copy = new SourceFilterObjectPathsBean(this);
        copy.allowChanges(true);
        return copy;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        changeProperty("paths", paths, this.paths);
    }

    /**
     * Unlike the constructor, this stores the given list itself rather than a copy.
     */
    public void setPathsDirect(List<String> paths) {
        this.paths = paths;
    }
}
