/*
 * Implements the source filter service over SourceFilterExtTools. Lookups, update and remove are
 * forwarded as they are, while the create methods swap null arguments for defaults first. genPath
 * names a filter by its context source's path plus the filter's index among that source's filters.
 * copy reads a filter's typed fields and calls the matching create method on another context
 * source, so the same null defaults apply to copies.
 */
package ru.garmebex.processor.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterNumberBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterObjectPathsBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterPositionBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;
import ru.garmebex.processor.ext.SourceFilterExtTools;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.service.cfg.SourceFilterService;

/**
 * Source filters over the core's storage. The core's beans are passed through unchanged.
 */
public class SourceFilterServiceImpl implements SourceFilterService {

    private final Processor processor;
    private final SourceFilterExtTools sourceFilterExtTools;

    public SourceFilterServiceImpl(Processor processor, SourceFilterExtTools sourceFilterExtTools) {
        this.processor = processor;
        this.sourceFilterExtTools = sourceFilterExtTools;
    }

    @Override
    public Optional<ISourceFilterBean> findOne(Long id) {
        return sourceFilterExtTools.findOne(id);
    }

    @Override
    public List<ISourceFilterBean> find(IContextSourceBean contextSource) {
        return sourceFilterExtTools.find(contextSource);
    }

    @Override
    public String genPath(ISourceFilterBean sourceFilter, IContainerBean root) {
        // An unknown context source yields an empty path and no filters.
        Optional<IContextSourceBean> contextSource = processor.getContextSourceService().findOne(sourceFilter.getContextSourceId());
        String contextSourcePath = contextSource.map(cs -> processor.getContextSourceService().genPath(cs, root)).orElse("");
        List<ISourceFilterBean> filters = contextSource.map(this::find).orElse(List.of());
        int index = 0;
        // Linear search by id with Objects.equals, which tolerates null ids. If the filter is
        // absent the index ends at filters.size(), so three non-matching filters give "3".
        while (index < filters.size() && !Objects.equals(filters.get(index).getId(), sourceFilter.getId())) {
            index++;
        }
        // For example, the second filter of its source gives that source's path joined with "1".
        return NameUtils.joinNames(contextSourcePath, String.valueOf(index));
    }

    @Override
    public ISourceFilterBean createPosition(IContextSourceBean contextSource, Boolean forObject, List<Integer> ranges,
                                            Integer period, Integer countPeriods, Integer startOffset) {
        // A null forObject becomes false, null ranges a new empty list, and each null number 0.
        return sourceFilterExtTools.createPosition(contextSource, Boolean.TRUE.equals(forObject),
                ranges != null ? ranges : new ArrayList<>(), orZero(period), orZero(countPeriods), orZero(startOffset));
    }

    @Override
    public ISourceFilterBean createNumber(IContextSourceBean contextSource, String fieldName, Double min, Double max) {
        // A null min becomes 0 and a null max 1, so createNumber(cs, "x", null, null) spans 0 to
        // 1.
        return sourceFilterExtTools.createNumber(contextSource, fieldName, min != null ? min : 0, max != null ? max : 1);
    }

    @Override
    public ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String fieldName, Boolean needEquals, String value) {
        // Only an explicit FALSE disables matching; null is taken as true.
        return sourceFilterExtTools.createStringEquals(contextSource, fieldName, !Boolean.FALSE.equals(needEquals), value);
    }

    @Override
    public ISourceFilterBean createStringContain(IContextSourceBean contextSource, String fieldName, Boolean needContain, String value) {
        // Same rule as createStringEquals: only an explicit FALSE gives false.
        return sourceFilterExtTools.createStringContain(contextSource, fieldName, !Boolean.FALSE.equals(needContain), value);
    }

    @Override
    public ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, List<String> paths) {
        // Unlike the other creators, this one passes paths through with no default.
        return sourceFilterExtTools.createObjectPaths(contextSource, paths);
    }

    @Override
    public ISourceFilterBean update(ISourceFilterBean sourceFilter) {
        return sourceFilterExtTools.update(sourceFilter);
    }

    @Override
    public ISourceFilterBean remove(ISourceFilterBean sourceFilter) {
        return sourceFilterExtTools.remove(sourceFilter);
    }

    /**
     * Creates the same filter on another context source.
     */
    ISourceFilterBean copy(ISourceFilterBean sourceFilter, IContextSourceBean contextSource) {
        // Each case casts to the sub-interface for its type. A bean whose class does not fit its
        // type fails with ClassCastException, and a type with no case throws ArgumentException.
        switch (sourceFilter.getType()) {
            case POSITION: {
                ISourceFilterPositionBean f = (ISourceFilterPositionBean) sourceFilter;
                // Going through createPosition rather than the ext tools means null fields get the
                // same defaults as a new filter.
                return createPosition(contextSource, f.getForObject(), f.getRanges(), f.getPeriod(), f.getCountPeriods(), f.getStartOffset());
            }
            case NUMBER: {
                ISourceFilterNumberBean f = (ISourceFilterNumberBean) sourceFilter;
                return createNumber(contextSource, f.getFieldName(), f.getMin(), f.getMax());
            }
            case STRING_EQUAL: {
                ISourceFilterStringEqualsBean f = (ISourceFilterStringEqualsBean) sourceFilter;
                return createStringEquals(contextSource, f.getFieldName(), f.getNeedEquals(), f.getValue());
            }
            case STRING_CONTAIN: {
                ISourceFilterStringContainBean f = (ISourceFilterStringContainBean) sourceFilter;
                return createStringContain(contextSource, f.getFieldName(), f.getNeedContain(), f.getValue());
            }
            case OBJECT_PATHS:
                return createObjectPaths(contextSource, ((ISourceFilterObjectPathsBean) sourceFilter).getPaths());
            default:
                throw new ArgumentException("filter type " + sourceFilter.getType());
        }
    }

    /**
     * Shared null-to-0 default for the position filter's integers.
     */
    private static int orZero(Integer value) {
        return value != null ? value : 0;
    }
}
