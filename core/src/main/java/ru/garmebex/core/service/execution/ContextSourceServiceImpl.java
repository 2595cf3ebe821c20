/*
 * Keeps the execution-context sources of the core layer: creating, updating, soft-removing and
 * looking them up through ContextSourceRepositoryLocal, and returning ContextSourceBean views.
 * Each source also tracks a last command position, taken from the commands of the module
 * configuration it reads, directly or through an execution context. Position changes for NEW_ALL
 * sources collect in the changeElements map and are written to the repository only by sync(true),
 * which stop() and clean() call. Wiring takes two steps: the constructor, then
 * init(ModuleConfigurationService, ExecutionContextService, Processor), both before init() loads
 * the repository.
 */
package ru.garmebex.core.service.execution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dao2.execution.ContextSourceRepositoryLocal;
import ru.garmebex.core.dto.bean.executions.ContextSourceBean;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.ContextSource;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.ContainerService;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.other.exceptions.ArgumentException;

public class ContextSourceServiceImpl implements ContextSourceService{

    private final Logger logger = LogManager.getLogger(this.getClass());

    private final ContextSourceRepositoryLocal contextSourceRepository;
    private ExecutionContextService executionContextService;
    private ModuleConfigurationService moduleConfigurationService;
    private Processor processor;
    private final ContainerService containerService;
    /**
     * Pending last command positions keyed by context source id; only NEW_ALL sources are added,
     * and a concurrent map lets callers add entries while sync takes its snapshot.
     */
    private final Map<Long, Long> changeElements;

    public ContextSourceServiceImpl(ContextSourceRepositoryLocal contextSourceRepository, ContainerService containerService) {
        this.contextSourceRepository = contextSourceRepository;
        this.containerService = containerService;
        changeElements = new ConcurrentHashMap<>();
    }

    /**
     * Must run before init(), getLastCommandPosition and create, which use these three references
     * and would throw NullPointerException while they are unset.
     */
    public void init(ModuleConfigurationService moduleConfigurationService, ExecutionContextService executionContextService, Processor processor) {
        this.moduleConfigurationService = moduleConfigurationService;
        this.executionContextService = executionContextService;
        this.processor = processor;
    }

    @Override
    public void init() {
        // Hands the repository lookup maps of containers, module configurations and execution
        // contexts keyed by id; Collectors.toMap throws IllegalStateException if two entities
        // share an id.
        contextSourceRepository.init(containerService.getAllDAO().stream().collect(Collectors.toMap(Container::getId, c -> c)),
                moduleConfigurationService.getAllDAO().stream().collect(Collectors.toMap(ModuleConfiguration::getId, c -> c)),
                executionContextService.getAllDAO().stream().collect(Collectors.toMap(ExecutionContext::getId, c -> c)));
        List<ContextSource> all = contextSourceRepository.findAll();
        // Reconciles each stored position with the current command count, so commands added while
        // stopped are not lost; a null stored position never equals the computed value, so it is
        // always queued.
        all.forEach(contextSource -> {
            Long lastCommandPosition = getLastCommandPosition(contextSource);
            if (!lastCommandPosition.equals(contextSource.getLastCommandPosition())) {
                addChangeElements(contextSource.getId(), contextSource.getGetType(), lastCommandPosition);
                // Updates only the in-memory entity; the queued value reaches storage on a later
                // sync(true).
                contextSource.setLastCommandPosition(lastCommandPosition);
            }
        });
    }

    /**
     * Resolves the module configuration a source reads: the source itself for
     * MODULE_CONFIGURATION, the configuration of the source execution context for
     * EXECUTION_CONTEXT; any other type, or a configuration the processor cannot find, gives 0.
     */
    private long getLastCommandPosition(ContextSource contextSource) {
        ModuleConfiguration moduleConfiguration = null;
        if (SourceType.MODULE_CONFIGURATION.equals(contextSource.getSourceType())) {
            moduleConfiguration = contextSource.getSource();
        } else if (SourceType.EXECUTION_CONTEXT.equals(contextSource.getSourceType())) {
            moduleConfiguration = contextSource.getExecutionContextSource().getConfiguration();
        }
        return moduleConfiguration != null ? processor.getModuleConfigurationService().findOne(moduleConfiguration.getId())
                .map(processor.getCommandService()::getLastCommandPosition)
                .orElse(0L) : 0;
    }

    @Override
    public void stop() {
        // Writes the queued positions before the repository closes; after stop() they would have
        // nowhere to go.
        sync(true);
        contextSourceRepository.stop();
    }

    private ContextSourceBean build(ContextSource contextSource) {
        return new ContextSourceBean(contextSource);
    }

    @Override
    public List<ContextSource> getAllDAO() {
        return contextSourceRepository.findAll();
    }

    @Override
    public List<IContextSourceBean> getAll() {
        return getAllDAO()
                .stream()
                .map(this::build)
                .collect(Collectors.toList());
    }

    @Override
    public IContextSourceBean create(IExecutionContextBean executionContext, SourceType sourceType,
                                     IContextSourceBean parent, IExecutionContextBean executionContextSource, IModuleConfigurationBean source, Boolean eventDriven,
                                     ValueType valueType, Object value, SourceGetType getType,
                                     Integer countLast, Object additionalParam) {
        logger.debug("start create");

        // Referenced beans are checked only when given, but the type checks below make source
        // required for MODULE_CONFIGURATION and executionContextSource required for
        // EXECUTION_CONTEXT; both failures report "source".
        ValidateUtilsServiceImpl.checkMainMin(executionContext, "executionContext");
        if (executionContextSource != null) {
            ValidateUtilsServiceImpl.checkMainMin(executionContextSource, "executionContextSource");
        }
        if (source != null) {
            ValidateUtilsServiceImpl.checkMainMin(source, "source");
        }
        if (sourceType == SourceType.MODULE_CONFIGURATION && source == null) {
            throw new ArgumentException("source");
        } else if (sourceType == SourceType.EXECUTION_CONTEXT && executionContextSource == null) {
            throw new ArgumentException("source");
        }

        // Each get() throws NoSuchElementException when the referenced entity is missing or
        // already removed, because findOneDAO hides removed entries.
        ContextSource contextSource = new ContextSource(contextSourceRepository.getNewId(),
                executionContextService.findOneDAO(executionContext.getId()).get(),
                null,
                sourceType,
                parent != null ? findOneDAO(parent.getId()).get() : null,
                source != null ? moduleConfigurationService.findOneDAO(source.getId()).get() : null,
                executionContextSource != null ? executionContextService.findOneDAO(executionContextSource.getId()).get() : null,
                eventDriven,
                null,
                getType,
                countLast,
                valueType,
                value,
                additionalParam);
        // The new source goes after its siblings: children of the parent, or top-level sources of
        // the execution context; siblings with mainOrder 1, 2 and 5 give 6, and no siblings give
        // 1.
        contextSource.setMainOrder(parent != null ? processor.getContextSourceService().find(parent).stream().mapToLong(IContextSourceBean::getMainOrder).max().orElse(0L) + 1 :
                processor.getContextSourceService().find(executionContext).stream().mapToLong(IContextSourceBean::getMainOrder).max().orElse(0L) + 1);
        // Starting at the current last command position means a new source does not report
        // commands that existed before it was created.
        contextSource.setLastCommandPosition(getLastCommandPosition(contextSource));
        contextSource = contextSourceRepository.save(contextSource);
        ContextSourceBean result = build(contextSource);
        logger.debug("stop create");
        return result;
    }

    @Override
    public IContextSourceBean update(IContextSourceBean contextSource) {
        logger.debug("start update");
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        // For a ContextSourceBean, each check passes the current getter value as the second
        // argument of getCachedData, and the execution context and the source fitting the source
        // type must come out non-null, else ArgumentException is thrown.
        if (contextSource instanceof ContextSourceBean) {
            Long ecId = (Long) ((ContextSourceBean) contextSource).getCachedData("executionContext", contextSource.getExecutionContextId());
            if (ecId == null) {
                throw new ArgumentException("configuration");
            }
            SourceType sourceTypeNew = (SourceType) ((ContextSourceBean) contextSource).getCachedData("sourceType", contextSource.getSourceType());
            // Other source types, such as MULTIPART or OBJECT_ARRAY, need no source reference
            // here.
            if (sourceTypeNew == SourceType.EXECUTION_CONTEXT) {
                Object source = ((ContextSourceBean) contextSource).getCachedData("executionContextSource", contextSource.getSourceId());
                if (source == null) {
                    throw new ArgumentException("source");
                }
            } else if (sourceTypeNew == SourceType.MODULE_CONFIGURATION) {
                Object source = ((ContextSourceBean) contextSource).getCachedData("source", contextSource.getSourceId());
                if (source == null) {
                    throw new ArgumentException("source");
                }
            }
        }

        // When the stored entity exists and is not removed, the bean's changes go onto it through
        // saveChanges; otherwise the given bean is returned as it is, which throws
        // ClassCastException if it is not a ContextSourceBean.
        IContextSourceBean result = findOneDAO(contextSource.getId())
                .map(c -> {
                    ContextSourceBean contextSourceBean = build(c);
                    return ((ContextSourceBean) contextSource).saveChanges(
                            c, o -> {
                                ContextSource obj = contextSourceRepository.save((ContextSource) o);
                                ContextSourceBean resultBean = build(obj);
                                return resultBean;
                            },
                            (k, v) -> {
                                Object value = v;
                                if (value == null) return value;
                                if (k.equals("source")) {
                                    value = moduleConfigurationService.findOneDAO((Long) value).orElse(null);
                                } else if (k.equals("executionContextSource")) {
                                    value = executionContextService.findOneDAO((Long) value).orElse(null);
                                } else if (k.equals("executionContext")) {
                                    value = executionContextService.findOneDAO((Long) value).orElse(null);
                                } else if (k.equals("parent")) {
                                    value = findOneDAO((Long) value).orElse(null);
                                }
                                return value;
                            });
                })
                .orElse((ContextSourceBean) contextSource);
        logger.debug("stop update");
        return result;
    }

    @Override
    public IContextSourceBean remove(IContextSourceBean contextSource) {
        logger.debug("start remove");
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        // A bean that already has a remove date is returned unchanged, so removing twice does
        // nothing.
        if (contextSource.getRemove() != null) return contextSource; //объект уже был удален
        IContextSourceBean result = findOneDAO(contextSource.getId())
                .map(c -> {
                    // Container types remove their children first, recursively; the list is copied
                    // so the recursion cannot act on the list being walked.
                    if (SourceType.MULTIPART.equals(contextSource.getSourceType()) || SourceType.OBJECT_ARRAY.equals(contextSource.getSourceType())) {
                        new ArrayList<>(processor.getContextSourceService().find(contextSource)).forEach(this::remove); //удалим объекты
                    }
                    ContextSourceBean contextSourceBean = (ContextSourceBean) contextSource.getCopyForChange();
                    // Removal is soft: the entity keeps its data and gets a remove date, after
                    // which findOneDAO treats it as absent.
                    contextSourceBean.setRemove(new Date());
                    IContextSourceBean resultTmp = contextSourceBean.saveChanges(
                            c, o -> {
                                ContextSource obj = contextSourceRepository.save((ContextSource) o);
                                ContextSourceBean resultBean = build(obj);
                                return resultBean;
                            }, null);
                    return resultTmp;
                })
                .orElse(contextSource);
        logger.debug("stop remove");
        return result;
    }

    @Override
    public List<IContextSourceBean> find(IExecutionContextBean executionContext) {
        ValidateUtilsServiceImpl.checkMainMin(executionContext, "executionContext");
        // Only top-level sources of the context, those without a parent, are returned, in
        // ascending mainOrder.
        return contextSourceRepository.findByExecutionContextId(executionContext.getId())
                .stream()
                .filter(cs -> cs.getParent() == null)
                .map(this::build)
                .sorted(Comparator.comparing(ContextSourceBean::getMainOrder))
                .collect(Collectors.toList());
    }

    @Override
    public List<IContextSourceBean> find(IContextSourceBean contextSource) {
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        // Returns the direct children of the given source in ascending mainOrder; children of
        // children are not included.
        return contextSourceRepository.findByParentId(contextSource.getId())
                .stream()
                .map(this::build)
                .sorted(Comparator.comparing(ContextSourceBean::getMainOrder))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<IContextSourceBean> findOne(Long id) {
        return findOneDAO(id).map(this::build);
    }

    @Override
    public Optional<ContextSource> findOneDAO(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        ContextSource contextSource = contextSourceRepository.findOne(id);
        // Removed entities come back as empty, the same as ids the repository does not know.
        return Optional.ofNullable(contextSource != null && contextSource.getRemove() == null ? contextSource : null);
    }

    @Override
    public Long changeLastCommandPosition(IContextSourceBean contextSource, Long lastCommandPosition) {
        ValidateUtilsServiceImpl.checkMainMin(contextSource, "contextSource");
        // Rejects null and negative positions; an equal or larger position is accepted even if it
        // matches the stored one.
        if (lastCommandPosition == null || lastCommandPosition.intValue() < 0) {
            throw new ArgumentException("lastCommandPosition");
        }
        Long value = contextSource.getLastCommandPosition();
        // A position behind the stored one is refused with null and not queued; with 10 stored, 7
        // returns null while 12 is queued and returned.
        if (value > lastCommandPosition) {
            return null;
        }
        // The position is only queued, and only for NEW_ALL sources; the stored value changes when
        // sync(true) runs.
        addChangeElements(contextSource.getId(), contextSource.getGetType(), lastCommandPosition);
        return lastCommandPosition;
    }

    private void addChangeElements(Long id, SourceGetType getType, Long lastCommandPosition) {
        if(getType == SourceGetType.NEW_ALL){
            changeElements.put(id, lastCommandPosition);
        }
    }

    @Override
    public void clean() {
        logger.debug("start clean");
        // Writes the queued positions before the database is reopened, so they are not lost with
        // the old one.
        sync(true);
        contextSourceRepository.reopenDB();
        logger.debug("stop clean");
    }

    @Override
    public void sync() {
        // A plain sync keeps queued positions in memory and flushes only the repository.
        sync(false);
    }

    private void sync(boolean saveChangeElements) {
        logger.debug("start sync");
        HashMap<Long, Long> contextSourceMap = new HashMap<>();
        HashMap<Long, Boolean> mapIsSaving = new HashMap<>();
        // Snapshot, then clear, so positions added during the sync land in the empty map and wait
        // for the next one.
        HashMap<Long, Long> changeElementsCopy = new HashMap<>(changeElements);
        changeElements.clear();

        changeElementsCopy.forEach((k, v) -> {
            Long aLong = contextSourceMap.get(k);

            // contextSourceMap keeps the highest position per id; a smaller value for an id
            // already present is skipped.
            if (aLong == null || aLong < v) {

                // Caches per id whether its positions are worth keeping: true only when the source
                // reads a module configuration, directly or through an execution context, whose
                // dataSavePeriod is not 0; missing or removed sources and other types give false.
                boolean isSaving = mapIsSaving.computeIfAbsent(k, k2 -> {
                    return processor.getContextSourceService().findOne(k2)
                            .filter(cs -> cs.getSourceType() == SourceType.MODULE_CONFIGURATION || cs.getSourceType() == SourceType.EXECUTION_CONTEXT)
                            .map(cs -> {
                                IModuleConfigurationBean moduleConfigurationBean = null;
                                if (cs.getSourceType() == SourceType.MODULE_CONFIGURATION) {
                                    moduleConfigurationBean = processor.getModuleConfigurationService().findOne(cs.getSourceId()).orElse(null);
                                } else {//EXECUTION_CONTEXT
                                    moduleConfigurationBean = processor.getExecutionContextService().findOne(cs.getSourceId())
                                            .flatMap(ec -> processor.getModuleConfigurationService().findOne(ec.getConfigurationId()))
                                            .orElse(null);
                                }
                                return moduleConfigurationBean;
                            })
                            .map(m -> m.getDataSavePeriod() != 0)
                            .orElse(false);
                });
                // Positions of sources that are not saving are dropped here and are never queued
                // again by this sync.
                if (isSaving) {
                    contextSourceMap.put(k, v);
                }
            }
        });

        if (saveChangeElements) {
            // Each position is written through update on a copy of the bean; a failure for one id
            // is logged and the other ids are still written.
            contextSourceMap.forEach((key, value) -> {
                try {
                    findOneDAO(key).ifPresent(cs -> {
                        ContextSourceBean contextSourceBean = build(cs).getCopyForChange();
                        contextSourceBean.setLastCommandPosition(value);
                        update(contextSourceBean);
                    });
                } catch (Exception e1) {
                    logger.error(ValueUtils.getStackTraceAsString(e1));
                }
            });
        } else {
            // Without saving, the filtered positions go back into the queue for a later
            // sync(true).
            changeElements.putAll(contextSourceMap);
        }

        // Repository failures, including Errors, are logged as warnings and not rethrown, so
        // callers of stop, clean and sync go on.
        try {
            contextSourceRepository.sync();
        } catch (Throwable e) {
            logger.warn(ValueUtils.getStackTraceAsString(e));
        }
        logger.debug("stop sync");
    }

    @Override
    public List<IContextSourceBean> findByCfgEventDriven(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        // Event-driven sources for a module configuration id, sorted by mainOrder like the other
        // lookups.
        return contextSourceRepository.findByCfgEventDriven(id)
                .stream()
                .map(this::build)
                .sorted(Comparator.comparing(ContextSourceBean::getMainOrder))
                .collect(Collectors.toList());
    }

    @Override
    public List<IContextSourceBean> findByExecutionContextEventDriven(Long id) {
        ValidateUtilsServiceImpl.checkId(id);
        return contextSourceRepository.findByExecutionContextEventDriven(id)
                .stream()
                .map(this::build)
                .sorted(Comparator.comparing(ContextSourceBean::getMainOrder))
                .collect(Collectors.toList());
    }

    @Override
    public List<IContextSourceBean> findBySource(IExecutionContextBean executionContextBean) {
        // Scans every stored source for EXECUTION_CONTEXT sources that read the given context;
        // each match is reloaded through the processor's service, and matches it returns empty for
        // are left out.
        return getAllDAO().stream()
                .filter(s -> SourceType.EXECUTION_CONTEXT.equals(s.getSourceType())
                        && s.getExecutionContextSource() != null
                        && Objects.equals(s.getExecutionContextSource().getId(), executionContextBean.getId()))
                .map(s -> processor.getContextSourceService().findOne(s.getId()).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public List<IContextSourceBean> findBySource(IModuleConfigurationBean moduleConfigurationBean) {
        // Same scan for MODULE_CONFIGURATION sources reading the given configuration; ids the
        // processor's findOne cannot return are dropped.
        return getAllDAO().stream()
                .filter(s -> SourceType.MODULE_CONFIGURATION.equals(s.getSourceType())
                        && s.getSource() != null
                        && Objects.equals(s.getSource().getId(), moduleConfigurationBean.getId()))
                .map(s -> processor.getContextSourceService().findOne(s.getId()).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

}
