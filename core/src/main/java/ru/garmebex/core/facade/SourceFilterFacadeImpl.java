/*
 * Translates source-filter requests from the remote API into calls on the processor and turns the
 * resulting beans back into DTOs. Each public method checks its argument and looks up referenced
 * entities by id through processor services, throwing NotFindException when an id is unknown. It
 * then hands the work to the processor's source-filter service and passes the result through
 * converterFacade. Create and update branch on the filter type, casting the DTO (and, for update,
 * the bean) to the matching subclass. Update changes a copy from getCopyForChange and hands that
 * copy to the service.
 */
package ru.garmebex.core.facade;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dto.bean.executions.filter.SourceFilterBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterNumberBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterObjectPathsBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterPositionBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringContainBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringEqualsBean;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterNumberDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterObjectPathsDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterPositionDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterStringContainDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterStringEqualsDTO;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

/**
 * Фасад для работы с фильтрами источников данных.
 */
public class SourceFilterFacadeImpl implements SourceFilterFacade {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Converts processor beans into remote DTOs; every method that returns a filter DTO, single or
     * in a list, goes through it.
     */
    private final ConverterFacade converterFacade;
    private final ValidateUtilsService validateUtilsService;
    /**
     * Gives access to the context-source, source-filter and container services; the facade keeps
     * no filter state of its own, so every lookup and write goes through these services.
     */
    private final Processor processor;

    public SourceFilterFacadeImpl(ConverterFacade converterFacade,
                                  ValidateUtilsService validateUtilsService,
                                  Processor processor) {
        this.converterFacade = converterFacade;
        this.validateUtilsService = validateUtilsService;
        this.processor = processor;
    }

    @Override
    public SourceFilterDTO create(SourceFilterDTO sourceFilterDTO) {
        // Проверяем входные параметры
        ValidateUtilsServiceImpl.checkMainCreate(sourceFilterDTO, "sourceFilterDTO");
        // Validates with the New group, while update validates with the Exist group, so the two
        // operations can require different fields.
        validateUtilsService.checkObjectByValidator(sourceFilterDTO, New.class);

        // The owning context source must already exist; an unknown id stops creation with
        // NotFindException before any service call.
        IContextSourceBean contextSourceBean = processor.getContextSourceService().findOne(sourceFilterDTO.getContextSource().getId()).orElseThrow(() -> new NotFindException("ContextSource"));

        // The private overload picks the service factory method from the DTO type and returns the
        // created bean, which is then converted back.
        ISourceFilterBean result = create(sourceFilterDTO, contextSourceBean);
        return converterFacade.convert(result);
    }

    /**
     * Dispatches on getType() and casts the DTO to the matching subclass, so a DTO whose runtime
     * class disagrees with its type fails with ClassCastException. A null type makes the switch
     * itself throw NullPointerException.
     */
    private ISourceFilterBean create(SourceFilterDTO sourceFilterDTO, IContextSourceBean contextSourceBean) {
        switch (sourceFilterDTO.getType()) {
            case POSITION: {
                SourceFilterPositionDTO sourceFilterDTOCurrent = (SourceFilterPositionDTO) sourceFilterDTO;
                // Position filters pass five settings (forObject, ranges, period, countPeriods,
                // startOffset) straight to the service without further checks here.
                return processor.getSourceFilterService().createPosition(
                        contextSourceBean,
                        sourceFilterDTOCurrent.getForObject(),
                        sourceFilterDTOCurrent.getRanges(),
                        sourceFilterDTOCurrent.getPeriod(),
                        sourceFilterDTOCurrent.getCountPeriods(),
                        sourceFilterDTOCurrent.getStartOffset());
            }
            case NUMBER: {
                SourceFilterNumberDTO sourceFilterDTOCurrent = (SourceFilterNumberDTO) sourceFilterDTO;
                return processor.getSourceFilterService().createNumber(
                        contextSourceBean,
                        sourceFilterDTOCurrent.getFieldName(),
                        sourceFilterDTOCurrent.getMin(),
                        sourceFilterDTOCurrent.getMax());
            }
            case STRING_EQUAL: {
                SourceFilterStringEqualsDTO sourceFilterDTOCurrent = (SourceFilterStringEqualsDTO) sourceFilterDTO;
                return processor.getSourceFilterService().createStringEquals(
                        contextSourceBean,
                        sourceFilterDTOCurrent.getFieldName(),
                        sourceFilterDTOCurrent.getNeedEquals(),
                        sourceFilterDTOCurrent.getValue());
            }
            case STRING_CONTAIN: {
                SourceFilterStringContainDTO sourceFilterDTOCurrent = (SourceFilterStringContainDTO) sourceFilterDTO;
                return processor.getSourceFilterService().createStringContain(
                        contextSourceBean,
                        sourceFilterDTOCurrent.getFieldName(),
                        sourceFilterDTOCurrent.getNeedContain(),
                        sourceFilterDTOCurrent.getValue());
            }
            case OBJECT_PATHS: {
                SourceFilterObjectPathsDTO sourceFilterDTOCurrent = (SourceFilterObjectPathsDTO) sourceFilterDTO;
                // Path filters carry only the path list besides the context source.
                return processor.getSourceFilterService().createObjectPaths(
                        contextSourceBean,
                        sourceFilterDTOCurrent.getPaths());
            }
        }
        // Reached only when the type matches none of the five cases above, since every case
        // returns.
        throw new IllegalArgumentException();
    }

    /**
     * Sets mainOrder, then copies the type-specific fields from the DTO onto the given bean and
     * saves it through the service. The switch reads the stored bean's type, not the DTO's. So a
     * DTO of a different filter type fails its cast with ClassCastException, and update can never
     * change a filter's type.
     */
    private ISourceFilterBean update(SourceFilterBean sourceFilter, SourceFilterDTO sourceFilterDTO) {
        // Обновляем основной порядок
        sourceFilter.setMainOrder(sourceFilterDTO.getMainOrder());

        // Обновляем зависимые от типа поля
        switch (sourceFilter.getType()) {
            // Each position setting is copied from the DTO as is, with no comparison to the
            // current value, so the caller must send the complete filter.
            case POSITION: {
                SourceFilterPositionBean sourceFilterCurrent = (SourceFilterPositionBean) sourceFilter;
                SourceFilterPositionDTO sourceFilterDTOCurrent = (SourceFilterPositionDTO) sourceFilterDTO;
                sourceFilterCurrent.setForObject(sourceFilterDTOCurrent.getForObject());
                sourceFilterCurrent.setRanges(sourceFilterDTOCurrent.getRanges());
                sourceFilterCurrent.setPeriod(sourceFilterDTOCurrent.getPeriod());
                sourceFilterCurrent.setCountPeriods(sourceFilterDTOCurrent.getCountPeriods());
                sourceFilterCurrent.setStartOffset(sourceFilterDTOCurrent.getStartOffset());
                break;
            }
            case NUMBER: {
                SourceFilterNumberBean sourceFilterCurrent = (SourceFilterNumberBean) sourceFilter;
                SourceFilterNumberDTO sourceFilterDTOCurrent = (SourceFilterNumberDTO) sourceFilterDTO;
                sourceFilterCurrent.setFieldName(sourceFilterDTOCurrent.getFieldName());
                sourceFilterCurrent.setMin(sourceFilterDTOCurrent.getMin());
                sourceFilterCurrent.setMax(sourceFilterDTOCurrent.getMax());
                break;
            }
            case STRING_EQUAL: {
                SourceFilterStringEqualsBean sourceFilterCurrent = (SourceFilterStringEqualsBean) sourceFilter;
                SourceFilterStringEqualsDTO sourceFilterDTOCurrent = (SourceFilterStringEqualsDTO) sourceFilterDTO;
                sourceFilterCurrent.setFieldName(sourceFilterDTOCurrent.getFieldName());
                sourceFilterCurrent.setNeedEquals(sourceFilterDTOCurrent.getNeedEquals());
                sourceFilterCurrent.setValue(sourceFilterDTOCurrent.getValue());
                break;
            }
            case STRING_CONTAIN: {
                SourceFilterStringContainBean sourceFilterCurrent = (SourceFilterStringContainBean) sourceFilter;
                SourceFilterStringContainDTO sourceFilterDTOCurrent = (SourceFilterStringContainDTO) sourceFilterDTO;
                sourceFilterCurrent.setFieldName(sourceFilterDTOCurrent.getFieldName());
                sourceFilterCurrent.setNeedContain(sourceFilterDTOCurrent.getNeedContain());
                sourceFilterCurrent.setValue(sourceFilterDTOCurrent.getValue());
                break;
            }
            case OBJECT_PATHS: {
                SourceFilterObjectPathsBean sourceFilterCurrent = (SourceFilterObjectPathsBean) sourceFilter;
                SourceFilterObjectPathsDTO sourceFilterDTOCurrent = (SourceFilterObjectPathsDTO) sourceFilterDTO;
                sourceFilterCurrent.setPaths(sourceFilterDTOCurrent.getPaths());
                break;
            }
            // Types without a branch here are rejected before anything is saved.
            default:
                throw new IllegalArgumentException();
        }

        // Only the edited copy reaches the service; its return value, not the copy, is what the
        // public update converts.
        return processor.getSourceFilterService().update(sourceFilter);
    }

    @Override
    public SourceFilterDTO update(SourceFilterDTO sourceFilterDTO) {
        // Проверяем входные параметры
        ValidateUtilsServiceImpl.checkMainMin(sourceFilterDTO, "sourceFilterDTO");
        // Static checks run first, then validation with the Exist group.
        validateUtilsService.checkObjectByValidator(sourceFilterDTO, Exist.class);

        // Cast to the concrete SourceFilterBean because getCopyForChange and the setters used by
        // the private update are called on it; a found bean of another class would fail here.
        SourceFilterBean sourceFilter = (SourceFilterBean) processor.getSourceFilterService().findOne(sourceFilterDTO.getId()).orElseThrow(() -> new NotFindException("SourceFilter"));

        // Изменения вносятся в копию объекта
        sourceFilter = sourceFilter.getCopyForChange();

        // The copy, not the bean returned by findOne, is edited and saved.
        ISourceFilterBean result = update(sourceFilter, sourceFilterDTO);

        return converterFacade.convert(result);
    }

    @Override
    public SourceFilterDTO delete(SourceFilterDTO sourceFilterDTO) {
        // Проверяем входные параметры
        ValidateUtilsServiceImpl.checkObject(sourceFilterDTO, "sourceFilterDTO");

        // Only the DTO's id is used to find the filter; its other fields are ignored, and an
        // unknown id throws NotFindException.
        ISourceFilterBean sourceFilter = processor.getSourceFilterService().findOne(sourceFilterDTO.getId()).orElseThrow(() -> new NotFindException("SourceFilter"));

        // The service's result replaces the found bean and may be null.
        sourceFilter = processor.getSourceFilterService().remove(sourceFilter);

        // A null result from remove is returned as null rather than converted.
        if (sourceFilter == null) {
            return null;
        }
        return converterFacade.convert(sourceFilter);
    }

    @Override
    public List<SourceFilterDTO> find(ContextSourceDTO contextSourceDTO) {
        // Проверяем входные параметры
        ValidateUtilsServiceImpl.checkObject(contextSourceDTO, "contextSourceDTO");

        // Only the context source's id is used; an unknown id throws NotFindException instead of
        // returning an empty list.
        IContextSourceBean contextSourceBean = processor.getContextSourceService().findOne(contextSourceDTO.getId()).orElseThrow(() -> new NotFindException("ContextSource"));
        // Every filter of that context source is converted one by one, keeping the order the
        // service returns.
        return processor.getSourceFilterService().find(contextSourceBean).stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public SourceFilterDTO findOne(Long id) {
        // The id is not validated here; when no filter has it, NotFindException is thrown with the
        // message "SourceFilter not find".
        return processor.getSourceFilterService().findOne(id).map(converterFacade::convert).orElseThrow(() -> new NotFindException("SourceFilter not find"));
    }

    @Override
    public String getPathName(SourceFilterDTO sourceFilterDTO, ContainerDTO rootContainer) {
        // The filter must exist. The root container is optional: null is passed on to genPath as
        // null, while a given container must exist, or NotFindException is thrown.
        return processor.getSourceFilterService().genPath(
                processor.getSourceFilterService().findOne(sourceFilterDTO.getId()).orElseThrow(() -> new NotFindException("SourceFilter")),
                rootContainer != null ? processor.getContainerService().findOne(rootContainer.getId()).orElseThrow(() -> new NotFindException("Container")) : null);
    }
}
