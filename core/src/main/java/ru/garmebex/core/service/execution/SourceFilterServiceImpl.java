/*
 * Manages source filters attached to context sources. Each of the five create methods validates
 * input, resolves the owning context source entity, gives the filter a main order one past the
 * highest among that source's existing filters, saves it through the repository and wraps the
 * saved entity in a type-specific bean via build. update and remove go through findOneDAO, which
 * hides entities whose remove date is set, and delegate writing to the bean's saveChanges, so
 * removal is a soft delete by timestamp. init(Processor) must run before any create, because the
 * order lookup goes through the processor.
 */
package ru.garmebex.core.service.execution;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.execution.SourceFilterRepositoryLocal;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterNumberBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterObjectPathsBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterPositionBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringContainBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringEqualsBean;
import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilter;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterNumber;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterObjectPaths;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterPosition;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterStringContain;
import ru.garmebex.core.dto.entity.execution.filter.SourceFilterStringEquals;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;

public class SourceFilterServiceImpl implements SourceFilterService {
    private final Logger logger = LogManager.getLogger(getClass());
    private final SourceFilterRepositoryLocal repository;
    private final ContextSourceService contextSourceService;
    /**
     * Set by init(Processor) rather than the constructor; every create method dereferences it when
     * computing the main order.
     */
    private Processor processor;

    public SourceFilterServiceImpl(SourceFilterRepositoryLocal repository, ContextSourceService contextSourceService) {
        this.repository = repository;
        this.contextSourceService = contextSourceService;
    }

    public void init(Processor processor) {
        this.processor = processor;
    }

    @Override
    public void init() {
        // Hands the repository every context source keyed by id; Collectors.toMap throws
        // IllegalStateException if two sources share an id.
        repository.init(contextSourceService.getAllDAO().stream().collect(Collectors.toMap(ContextSource::getId, c -> c)));
    }

    @Override
    public void stop() {
        repository.stop();
    }

    /**
     * Picks the bean class from the entity's type tag and casts to the matching entity subclass. A
     * tag outside these five cases gives IllegalArgumentException, a tag that disagrees with the
     * entity's class gives ClassCastException, and a null tag gives NullPointerException from the
     * switch.
     */
    private SourceFilterBean build(SourceFilter sourceFilter) {
        switch (sourceFilter.getType()) {
            case POSITION:
                return new SourceFilterPositionBean((SourceFilterPosition) sourceFilter);
            case NUMBER:
                return new SourceFilterNumberBean((SourceFilterNumber) sourceFilter);
            case STRING_EQUAL:
                return new SourceFilterStringEqualsBean((SourceFilterStringEquals) sourceFilter);
            case STRING_CONTAIN:
                return new SourceFilterStringContainBean((SourceFilterStringContain) sourceFilter);
            case OBJECT_PATHS:
                return new SourceFilterObjectPathsBean((SourceFilterObjectPaths) sourceFilter);
            default:
                throw new IllegalArgumentException();
        }
    }

    public ISourceFilterBean createPosition(IContextSourceBean contextSource, boolean forObject, List<Integer> ranges, int period, int countPeriods, int startOffset) {
        logger.debug("start create");
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        ValidateUtilsServiceImpl.checkCollection(ranges, "ranges");
        // Optional.get throws NoSuchElementException when no context source entity exists for the
        // given id, so a bean that passes validation can still fail here.
        SourceFilter sourceFilter = new SourceFilterPosition(repository.getNewId(), contextSourceService.findOneDAO(contextSource.getId()).get(), null, forObject, ranges, period, countPeriods, startOffset);
        // Places the new filter after the existing ones. For existing orders 1, 2 and 5 it gets 6,
        // and with no filters orElse(0) yields 1. The order is read before save, so the new filter
        // is not part of the maximum.
        sourceFilter.setMainOrder(processor.getSourceFilterService().find(contextSource).stream().mapToLong(ISourceFilterBean::getMainOrder).max().orElse(0) + 1);
        sourceFilter = repository.save(sourceFilter);
        // The bean is built from the entity that save returns, not from the unsaved object.
        SourceFilterBean result = build(sourceFilter);
        logger.debug("stop create");
        return result;
    }

    /**
     * Only the context source is checked; fieldName, min and max go to the entity as passed.
     */
    public ISourceFilterBean createNumber(IContextSourceBean contextSource, String fieldName, double min, double max) {
        logger.debug("start create");
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        SourceFilter sourceFilter = new SourceFilterNumber(repository.getNewId(), contextSourceService.findOneDAO(contextSource.getId()).get(), null, fieldName, min, max);
        sourceFilter.setMainOrder(processor.getSourceFilterService().find(contextSource).stream().mapToLong(ISourceFilterBean::getMainOrder).max().orElse(0) + 1);
        sourceFilter = repository.save(sourceFilter);
        SourceFilterBean result = build(sourceFilter);
        logger.debug("stop create");
        return result;
    }

    public ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String fieldName, boolean needEquals, String value) {
        logger.debug("start create");
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        // value must pass the string check, while fieldName is not checked.
        ValidateUtilsServiceImpl.checkString(value, "value");
        SourceFilter sourceFilter = new SourceFilterStringEquals(repository.getNewId(), contextSourceService.findOneDAO(contextSource.getId()).get(), null, fieldName, needEquals, value);
        sourceFilter.setMainOrder(processor.getSourceFilterService().find(contextSource).stream().mapToLong(ISourceFilterBean::getMainOrder).max().orElse(0) + 1);
        sourceFilter = repository.save(sourceFilter);
        SourceFilterBean result = build(sourceFilter);
        logger.debug("stop create");
        return result;
    }

    public ISourceFilterBean createStringContain(IContextSourceBean contextSource, String fieldName, boolean needContain, String value) {
        logger.debug("start create");
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        ValidateUtilsServiceImpl.checkString(value, "value");
        SourceFilter sourceFilter = new SourceFilterStringContain(repository.getNewId(), contextSourceService.findOneDAO(contextSource.getId()).get(), null, fieldName, needContain, value);
        sourceFilter.setMainOrder(processor.getSourceFilterService().find(contextSource).stream().mapToLong(ISourceFilterBean::getMainOrder).max().orElse(0) + 1);
        sourceFilter = repository.save(sourceFilter);
        SourceFilterBean result = build(sourceFilter);
        logger.debug("stop create");
        return result;
    }

    public ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, List<String> paths) {
        logger.debug("start create");
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        // paths must pass the collection check; its failures are reported under the name value.
        ValidateUtilsServiceImpl.checkCollection(paths, "value");
        SourceFilter sourceFilter = new SourceFilterObjectPaths(repository.getNewId(), contextSourceService.findOneDAO(contextSource.getId()).get(), null, paths);
        sourceFilter.setMainOrder(processor.getSourceFilterService().find(contextSource).stream().mapToLong(ISourceFilterBean::getMainOrder).max().orElse(0) + 1);
        sourceFilter = repository.save(sourceFilter);
        SourceFilterBean result = build(sourceFilter);
        logger.debug("stop create");
        return result;
    }

    /**
     * If the stored entity is missing or soft-deleted, the incoming bean is returned unchanged and
     * nothing is saved. Otherwise the incoming bean's saveChanges applies its changes to the
     * entity, saves through the first callback and returns a freshly built bean. The second
     * callback maps each changed value before it is applied.
     */
    public ISourceFilterBean update(ISourceFilterBean sourceFilter) {
        logger.debug("start update");
        ValidateUtilsServiceImpl.checkMainMin(sourceFilter, "sourceFilter");
        ISourceFilterBean result = (ISourceFilterBean) findOneDAO(sourceFilter.getId()).map(c -> {
            // The built bean is discarded; the call only makes an entity of a type build can't
            // handle fail before any change is applied.
            build(c);
            return ((SourceFilterBean) sourceFilter).saveChanges(c, o -> {
                SourceFilter obj = repository.save((SourceFilter) o);
                SourceFilterBean resultBean = build(obj);
                return resultBean;
            }, (k, v) -> {
                Object value = v;
                // Only sourceContext is translated, from a context source id to its entity, or to
                // null when no such source exists; other keys pass through as given.
                if (k.equals("sourceContext") && value != null) {
                    value = contextSourceService.findOneDAO((Long) value).orElse(null);
                }
                return value;
            });
        }).orElse((SourceFilterBean) sourceFilter);
        logger.debug("stop update");
        return result;
    }

    public ISourceFilterBean remove(ISourceFilterBean sourceFilter) {
        logger.debug("start remove");
        ValidateUtilsServiceImpl.checkMainMin(sourceFilter, "sourceFilter");
        // A bean that already carries a remove date is returned at once without touching storage.
        if (sourceFilter.getRemove() != null) {
            return sourceFilter;
        }
        ISourceFilterBean result = (ISourceFilterBean) findOneDAO(sourceFilter.getId()).map(c -> {
            // The remove date is set on a copy, so the caller's bean stays unchanged. Saving it
            // keeps the entity in storage, but findOneDAO no longer returns it. No value mapper is
            // passed here.
            ISourceFilterBean copyBean = ((SourceFilterBean) sourceFilter).getCopyForChange();
            copyBean.setRemove(new Date());
            return ((SourceFilterBean) copyBean).saveChanges(c, o -> {
                SourceFilter obj = repository.save((SourceFilter) o);
                SourceFilterBean resultBean = build(obj);
                return resultBean;
            }, null);
        }).orElse((SourceFilterBean) sourceFilter);
        logger.debug("stop remove");
        return result;
    }

    public List<ISourceFilterBean> getAll() {
        // Builds a bean for each entity findAll returns, with no remove-date check and no sorting
        // in this method.
        return repository.findAll().stream().map(this::build).collect(Collectors.toList());
    }

    public List<ISourceFilterBean> find(IContextSourceBean contextSource) {
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        // Sorted ascending by main order, the same order the create methods extend.
        return repository.findByContextSourceId(contextSource.getId()).stream().map(this::build).sorted(Comparator.comparing(SourceFilterBean::getMainOrder)).collect(Collectors.toList());
    }

    public Optional<ISourceFilterBean> findOne(Long id) {
        return findOneDAO(id).map(this::build);
    }

    @Override
    public Optional<SourceFilter> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        SourceFilter sourceFilter = repository.findOne(id);
        // A soft-deleted entity is treated the same as a missing one, and both yield an empty
        // Optional.
        return Optional.ofNullable((sourceFilter != null && sourceFilter.getRemove() == null) ? sourceFilter : null);
    }

    @Override
    public void clean() {
        logger.debug("start clean");
        repository.reopenDB();
        logger.debug("stop clean");
    }

    @Override
    public void sync() {
        logger.debug("start sync");
        // Any Throwable, errors included, is logged as a warning with its stack trace and not
        // rethrown, so callers get no signal that sync failed.
        try {
            repository.sync();
        } catch (Throwable e) {
            logger.warn(ValueUtils.getStackTraceAsString(e));
        }
        logger.debug("stop sync");
    }
}
