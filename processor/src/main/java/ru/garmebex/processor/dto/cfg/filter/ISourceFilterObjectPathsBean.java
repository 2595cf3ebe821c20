/*
 * A filter described only by a list of paths.
 */
package ru.garmebex.processor.dto.cfg.filter;

import java.util.List;

/**
 * A filter by field paths inside object values.
 */
public interface ISourceFilterObjectPathsBean extends ISourceFilterBean {
    List<String> getPaths();
}
