/*
 * Declares access to the filters of a context source: lookups by id and by source, path building,
 * one factory per filter kind (position, number, string equality, string containment, object
 * paths), and update and removal of an existing filter.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;

/**
 * Source filters: the core's storage plus paths. A null in a create argument takes the default:
 * false, 0, an empty list, min 0, max 1, needEquals and needContain true.
 */
public interface SourceFilterService {
    Optional<ISourceFilterBean> findOne(Long id);

    List<ISourceFilterBean> find(IContextSourceBean contextSource);

    String genPath(ISourceFilterBean sourceFilter, IContainerBean root);

    ISourceFilterBean createPosition(IContextSourceBean contextSource, Boolean forObject, List<Integer> ranges,
                                     Integer period, Integer countPeriods, Integer startOffset);

    /**
     * min and max bound the named numeric field; either left null takes the default given above.
     */
    ISourceFilterBean createNumber(IContextSourceBean contextSource, String fieldName, Double min, Double max);

    ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String fieldName, Boolean needEquals, String value);

    ISourceFilterBean createStringContain(IContextSourceBean contextSource, String fieldName, Boolean needContain, String value);

    /**
     * The only factory without a fieldName: it is built from object paths alone.
     */
    ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, List<String> paths);

    ISourceFilterBean update(ISourceFilterBean sourceFilter);

    ISourceFilterBean remove(ISourceFilterBean sourceFilter);
}
