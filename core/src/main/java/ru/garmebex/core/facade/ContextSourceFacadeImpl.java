/*
 * Turns remote-API context-source DTOs into calls on the processor's context-source services and
 * converts the resulting beans back into DTOs through ConverterFacade. Each public method checks
 * its argument, resolves every referenced id to a stored bean (throwing NotFindException when one
 * is absent), calls the service, and converts the result. Create and update also walk the DTO's
 * direct children and its filters, and delegate filters to SourceFilterFacade. Updates work on a
 * copy obtained with getCopyForChange before it is passed back to the service. Most lookups go
 * through processor, while findBySource uses the separately injected ContextSourceService.
 */
package ru.garmebex.core.facade;

import static ru.garmebex.core.service.utils.ValidateUtilsServiceImpl.checkMainCreate;
import static ru.garmebex.core.service.utils.ValidateUtilsServiceImpl.checkMainMin;
import static ru.garmebex.core.service.utils.ValidateUtilsServiceImpl.checkObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationBean;
import ru.garmebex.core.dto.bean.executions.ExecutionContextBean;
import ru.garmebex.core.service.execution.ContextSourceService;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterDTO;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

/**
 * Facade (DTO) to process scheme contextSource
 */
public class ContextSourceFacadeImpl implements ContextSourceFacade {

    /**
     * Logger for class
     */
    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Turns stored beans into DTOs; every result returned by this class passes through it.
     */
    private final ConverterFacade converterFacade;
    private final ValidateUtilsService validateUtilsService;
    /**
     * Receives filter create, update, delete and find calls, so filter persistence stays outside
     * this class.
     */
    private final SourceFilterFacade sourceFilterFacade;
    /**
     * Reaches the execution-context, context-source, module-configuration and container services
     * that most methods use.
     */
    private final Processor processor;
    /**
     * Used only by the two findBySource methods.
     */
    private final ContextSourceService contextSourceService;

    /**
     * All collaborators arrive through the constructor and are kept as given.
     */
    public ContextSourceFacadeImpl(final ConverterFacade converterFacade,
                                   final ValidateUtilsService validateUtilsService,
                                   final SourceFilterFacade sourceFilterFacade,
                                   final Processor processor,
                                   final ContextSourceService contextSourceService) {
        this.converterFacade = converterFacade;
        this.validateUtilsService = validateUtilsService;
        this.sourceFilterFacade = sourceFilterFacade;
        this.processor = processor;
        this.contextSourceService = contextSourceService;
    }

    /**
     * Rejects the DTO unless it passes the main create check and the New validation group. It then
     * creates the source under the resolved execution context and optional parent, and creates its
     * direct children with the new bean as their parent. The private create does not descend
     * further, so children nested deeper in the DTO are not created here.
     */
    @Override
    public ContextSourceDTO create(final ContextSourceDTO contextSourceDTO) {
        checkMainCreate(contextSourceDTO, "contextSourceDTO");
        validateUtilsService.checkObjectByValidator(contextSourceDTO, New.class);
        final IExecutionContextBean executionContextBean = processor.getExecutionContextService()
                .findOne(contextSourceDTO.getExecutionContext().getId()).orElseThrow(() -> new NotFindException("ExecutionContext"));
        // When the DTO has a parent, that parent must already exist; otherwise the new source is
        // created with a null parent.
        final IContextSourceBean result = create(contextSourceDTO, executionContextBean,
                contextSourceDTO.getParent() != null ? processor.getContextSourceService().findOne(contextSourceDTO.getParent().getId()).orElseThrow(() -> new NotFindException("ContextSource")) : null);
        // The children reuse the top-level execution context bean rather than looking up their
        // own.
        contextSourceDTO.getChilds().forEach(cs -> create(cs, executionContextBean, result));
        return converterFacade.convert(result, null);
    }

    /**
     * Which source bean is resolved depends on sourceType. EXECUTION_CONTEXT looks up
     * executionContextSource, MODULE_CONFIGURATION looks up source, and any other type passes null
     * for both.
     */
    private IContextSourceBean create(final ContextSourceDTO contextSourceDTO, final IExecutionContextBean executionContextBean,
                                      final IContextSourceBean parent) {
        final IContextSourceBean contextSourceBean = processor.getContextSourceService()
                .create(executionContextBean, contextSourceDTO.getSourceType(), parent,
                        SourceType.EXECUTION_CONTEXT.equals(contextSourceDTO.getSourceType()) ? processor.getExecutionContextService().findOne(contextSourceDTO.getExecutionContextSource().getId()).orElseThrow(() -> new NotFindException("ExecutionContext")) : null,
                        SourceType.MODULE_CONFIGURATION.equals(contextSourceDTO.getSourceType()) ? processor.getModuleConfigurationService().findOne(contextSourceDTO.getSource().getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")) : null,
                        contextSourceDTO.getEventDriven(), contextSourceDTO.getType(), contextSourceDTO.getValue(), contextSourceDTO.getGetType(), contextSourceDTO.getCountLast(), contextSourceDTO.getAdditionalParam());
        // Filters can be created only after the service has assigned the new bean its id. Each
        // filter is first pointed at that id, and the id of the created filter is then written
        // back into the caller's DTO, so the incoming DTO is modified.
        contextSourceDTO.getFilters().forEach(f -> {
            f.getContextSource().setId(contextSourceBean.getId());
            final SourceFilterDTO sourceFilterDTO = sourceFilterFacade.create(f);
            f.setId(sourceFilterDTO.getId());
        });
        return contextSourceBean;
    }

    /**
     * Copies editable fields from the DTO onto the changeable bean and saves it. mainOrder,
     * sourceType, value, eventDriven and additionalParam are always overwritten, even with null.
     * lastCommandPosition, getType and countLast keep their stored values when the DTO holds null.
     */
    private IContextSourceBean update(final IContextSourceBean contextSource, final ContextSourceDTO contextSourceDTO) {
        contextSource.setMainOrder(contextSourceDTO.getMainOrder());
        contextSource.setSourceType(contextSourceDTO.getSourceType());
        // source takes precedence over executionContextSource. When both are null, the stored
        // source id is cleared.
        contextSource.setSourceId(contextSourceDTO.getSource() != null ? contextSourceDTO.getSource().getId() : contextSourceDTO.getExecutionContextSource() != null ? contextSourceDTO.getExecutionContextSource().getId() : null);
        contextSource.setValue(contextSourceDTO.getValue());
        contextSource.setEventDriven(contextSourceDTO.getEventDriven());
        if (contextSourceDTO.getLastCommandPosition() != null)
            contextSource.setLastCommandPosition(contextSourceDTO.getLastCommandPosition());
        if (contextSourceDTO.getGetType() != null) contextSource.setGetType(contextSourceDTO.getGetType());
        if (contextSourceDTO.getCountLast() != null) contextSource.setCountLast(contextSourceDTO.getCountLast());
        contextSource.setAdditionalParam(contextSourceDTO.getAdditionalParam());
        return processor.getContextSourceService().update(contextSource);
    }

    /**
     * Synchronizes the stored source with the DTO in this order: own fields, then children, then
     * filters. For example, if stored children have ids 5, 6 and 7 and the DTO lists children 5
     * and one without an id, then 6 and 7 are removed, 5 is updated and a new child is created.
     */
    @Override
    public ContextSourceDTO update(final ContextSourceDTO contextSourceDTO) {
        checkMainMin(contextSourceDTO, "contextSourceDTO");
        validateUtilsService.checkObjectByValidator(contextSourceDTO, Exist.class);
        // The found bean is not edited directly; getCopyForChange supplies the instance that the
        // private update modifies.
        IContextSourceBean contextSource = processor.getContextSourceService().findOne(contextSourceDTO.getId()).orElseThrow(() -> new NotFindException("ContextSource")).getCopyForChange();
        final IContextSourceBean result = update(contextSource, contextSourceDTO);
        // The children are copied into a new list before removal, so that removing them does not
        // alter the collection being streamed.
        new ArrayList<>(processor.getContextSourceService().find(result)).stream()
                .filter(cs -> contextSourceDTO.getChilds().stream().noneMatch(cs2 -> Objects.equals(cs.getId(), cs2.getId())))
                .forEach(processor.getContextSourceService()::remove);
        contextSourceDTO.getChilds().forEach(cs -> {
            if (cs.getId() == null) {
                // New children are created in the execution context of the edited source and get
                // the updated bean as parent. Their filters are created by the private create.
                create(cs, processor.getExecutionContextService().findOne(contextSource.getExecutionContextId())
                        .orElseThrow(() -> new NotFindException("ExecutionContext")), result);
            }
            else {
                // Existing children only have their own fields updated; their children and filters
                // are left as stored.
                update(processor.getContextSourceService().findOne(cs.getId()).orElseThrow(() -> new NotFindException("ContextSource"))
                        .getCopyForChange(), cs);
            }
        });
        // Filters are synchronized the same way as children: stored filters whose id is not in the
        // DTO are deleted, entries without an id are created, and the rest are updated.
        new ArrayList<>(sourceFilterFacade.find(contextSourceDTO)).stream()
                .filter(f -> contextSourceDTO.getFilters().stream().noneMatch(f2 -> Objects.equals(f.getId(), f2.getId())))
                .forEach(sourceFilterFacade::delete);
        contextSourceDTO.getFilters().forEach(f -> {
            if (f.getId() == null) sourceFilterFacade.create(f);
            else sourceFilterFacade.update(f);
        });
        return converterFacade.convert(result, null);
    }

    /**
     * Returns null when the service's remove returns null, and otherwise the converted removed
     * bean.
     */
    @Override
    public ContextSourceDTO delete(final ContextSourceDTO contextSourceDTO) {
        checkObject(contextSourceDTO, "contextSourceDTO");
        IContextSourceBean contextSource = processor.getContextSourceService().findOne(contextSourceDTO.getId()).orElseThrow(() -> new NotFindException("ContextSource"));
        contextSource = processor.getContextSourceService().remove(contextSource);
        if (contextSource == null) return null;
        return converterFacade.convert(contextSource, null);
    }

    /**
     * Each source is converted with a null parent DTO.
     */
    @Override
    public List<ContextSourceDTO> find(final ExecutionContextDTO executionContextDTO) {
        checkObject(executionContextDTO, "executionContextDTO");
        return processor.getContextSourceService().find(processor.getExecutionContextService().findOne(executionContextDTO.getId())
                .orElseThrow(() -> new NotFindException("ExecutionContext"))).stream()
                .map(cs -> converterFacade.convert(cs, null))
                .collect(Collectors.toList());
    }

    /**
     * Follows the path container, its module configurations, their execution contexts, and their
     * context sources. Collectors.toMap throws IllegalStateException if two execution contexts
     * share an id.
     */
    @Override
    public Map<Long, List<ContextSourceDTO>> find(final ContainerDTO containerDTO) {
        checkObject(containerDTO, "containerDTO");
        return processor.getModuleConfigurationService().find(processor.getContainerService().findOne(containerDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"))).stream()
                .flatMap(c -> processor.getExecutionContextService().find(c).stream())
                .collect(Collectors.toMap(IExecutionContextBean::getId, ec -> processor.getContextSourceService().find(ec).stream()
                .map(cs -> converterFacade.convert(cs, null))
                .collect(Collectors.toList())));
    }

    /**
     * Unlike the other lookups, this one converts inside the Optional and throws only when no bean
     * has the id.
     */
    @Override
    public ContextSourceDTO findOne(final Long id) {
        return processor.getContextSourceService().findOne(id)
                .map(cs -> converterFacade.convert(cs, null))
                .orElseThrow(() -> new NotFindException("ContextSource not find"));
    }

    /**
     * rootContainer is optional; when it is null, genPath receives null.
     */
    @Override
    public String getPathName(final ContextSourceDTO contextSourceDTO, final ContainerDTO rootContainer) {
        return processor.getContextSourceService().genPath(processor.getContextSourceService().findOne(contextSourceDTO.getId())
                        .orElseThrow(() -> new NotFindException("ContextSource")),
                rootContainer != null ? processor.getContainerService().findOne(rootContainer.getId())
                        .orElseThrow(() -> new NotFindException("Container")) : null);
    }

    /**
     * The service may return a module configuration or an execution context for the source. A
     * ModuleConfigurationBean result is converted as such; any other result is cast to
     * ExecutionContextBean, so the service must return one of these two types. The cast also
     * selects which convert overload is used.
     */
    @Override
    public Object getSource(final ContextSourceDTO contextSourceDTO, final ExecutionContextDTO executionContextDTO) {
        checkObject(contextSourceDTO, "contextSourceDTO");
        final Object source = processor.getContextSourceService().getSource(processor.getContextSourceService()
                        .findOne(contextSourceDTO.getId()).orElseThrow(() -> new NotFindException("ContextSource")),
                executionContextDTO != null ? processor.getExecutionContextService().findOne(executionContextDTO.getId())
                        .orElseThrow(() -> new NotFindException("ExecutionContext")) : null);
        if (source instanceof ModuleConfigurationBean) {
            return converterFacade.convert((ModuleConfigurationBean) source);
        }
        else {
            return converterFacade.convert((ExecutionContextBean) source);
        }
    }

    /**
     * The optional parent DTO is used twice: resolved to a bean for the service copy, and passed
     * as-is to the converter as the result's parent.
     */
    @Override
    public ContextSourceDTO copy(final ContextSourceDTO contextSourceDTO,
                                 final ExecutionContextDTO targetExecutionContextDTO,
                                 final ContextSourceDTO parent) {
        checkObject(contextSourceDTO, "contextSourceDTO");
        checkObject(targetExecutionContextDTO, "targetExecutionContextDTO");
        return converterFacade.convert(processor.getContextSourceService().copy(processor.getContextSourceService().findOne(contextSourceDTO.getId()).orElseThrow(() -> new NotFindException("ContextSourceDTO")),
                parent != null ? processor.getContextSourceService().findOne(parent.getId()).orElseThrow(() -> new NotFindException("ContextSourceDTO")) : null,
                processor.getExecutionContextService().findOne(targetExecutionContextDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionContext"))), parent);
    }

    /**
     * Follows the same pattern as copy, but calls the service's move, so the existing bean is
     * relocated rather than duplicated.
     */
    @Override
    public ContextSourceDTO move(final ContextSourceDTO contextSourceDTO,
                                 final ExecutionContextDTO targetExecutionContextDTO,
                                 final ContextSourceDTO parent) {
        checkObject(contextSourceDTO, "contextSourceDTO");
        checkObject(targetExecutionContextDTO, "targetExecutionContextDTO");
        return converterFacade.convert(processor.getContextSourceService().move(processor.getContextSourceService().findOne(contextSourceDTO.getId()).orElseThrow(() -> new NotFindException("ContextSourceDTO")),
                parent != null ? processor.getContextSourceService().findOne(parent.getId()).orElseThrow(() -> new NotFindException("ContextSourceDTO")) : null,
                processor.getExecutionContextService().findOne(targetExecutionContextDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionContext"))), parent);
    }

    /**
     * Finds sources that refer to the given execution context and converts them with convertMini
     * instead of the full convert.
     */
    @Override
    public List<ContextSourceDTO> findBySource(final ExecutionContextDTO executionContextDTO) {
        checkObject(executionContextDTO, "executionContextDTO");
        return contextSourceService.findBySource(processor.getExecutionContextService().findOne(executionContextDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionContext"))).stream()
                .map(converterFacade::convertMini)
                .collect(Collectors.toList());
    }

    /**
     * Same as the execution-context variant, but looks up sources that refer to a module
     * configuration.
     */
    @Override
    public List<ContextSourceDTO> findBySource(final ModuleConfigurationDTO moduleConfigurationDTO) {
        checkObject(moduleConfigurationDTO, "moduleConfigurationDTO");
        return contextSourceService.findBySource(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"))).stream()
                .map(converterFacade::convertMini)
                .collect(Collectors.toList());
    }
}
