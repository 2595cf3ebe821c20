/*
 * Declares the core's create, update, remove and lookup operations for source filters, each of
 * which belongs to one context source. The create methods differ only in the kind of test the new
 * filter applies.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;

/**
 * The core's storage of source filters. New filters go last within their source.
 */
public interface SourceFilterExtTools {
    ISourceFilterBean createPosition(IContextSourceBean contextSource, boolean forObject, List<Integer> ranges, int period, int countPeriods, int startOffset);

    ISourceFilterBean createNumber(IContextSourceBean contextSource, String fieldName, double min, double max);

    ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String fieldName, boolean needEquals, String value);

    ISourceFilterBean createStringContain(IContextSourceBean contextSource, String fieldName, boolean needContain, String value);

    ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, List<String> paths);

    ISourceFilterBean update(ISourceFilterBean sourceFilter);

    ISourceFilterBean remove(ISourceFilterBean sourceFilter);

    /**
     * Spans the filters of every source, while find is limited to one source.
     */
    List<ISourceFilterBean> getAll();

    /**
     * The filters of a source, by mainOrder.
     */
    List<ISourceFilterBean> find(IContextSourceBean contextSource);

    /**
     * Empty when no filter has the id.
     */
    Optional<ISourceFilterBean> findOne(Long id);
}
