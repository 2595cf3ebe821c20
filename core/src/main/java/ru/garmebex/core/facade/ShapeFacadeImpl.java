/*
 * Translates shape DTOs from the remote API into shape beans and back, handing storage to
 * ShapeService and conversion to ConverterFacade. Each method validates its input first.
 * Referenced containers, applications and module configurations are resolved through
 * ApplicationService or the Processor's services, and a missing entity or shape throws
 * NotFindException. Create and update choose the concrete shape kind with an instanceof chain over
 * the DTO subtypes. The bulk update calls create or update for each DTO, then removes the stored
 * shapes the list no longer mentions.
 */
package ru.garmebex.core.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dto.bean.graphics.ApplicationShapeBean;
import ru.garmebex.core.dto.bean.graphics.CircleShapeBean;
import ru.garmebex.core.dto.bean.graphics.ContainerShapeBean;
import ru.garmebex.core.dto.bean.graphics.FileShapeBean;
import ru.garmebex.core.dto.bean.graphics.LineShapeBean;
import ru.garmebex.core.dto.bean.graphics.ModuleConfigurationShapeBean;
import ru.garmebex.core.dto.bean.graphics.RectangleShapeBean;
import ru.garmebex.core.dto.bean.graphics.RhombusShapeBean;
import ru.garmebex.core.dto.bean.graphics.ShapeBean;
import ru.garmebex.core.dto.bean.graphics.TextShapeBean;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.graphics.ShapeService;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.graphics.ApplicationShapeDTO;
import ru.garmebex.remote.api.dto.graphics.CircleShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ContainerShapeDTO;
import ru.garmebex.remote.api.dto.graphics.FileShapeDTO;
import ru.garmebex.remote.api.dto.graphics.LineShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ModuleConfigurationShapeDTO;
import ru.garmebex.remote.api.dto.graphics.RectangleShapeDTO;
import ru.garmebex.remote.api.dto.graphics.RhombusShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ShapeDTO;
import ru.garmebex.remote.api.dto.graphics.TextShapeDTO;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

public class ShapeFacadeImpl implements ShapeFacade {
    /**
     * Used only by the bulk update, to log a DTO that failed to save so one bad entry does not
     * stop the rest.
     */
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Maps beans to DTOs; the list lookups drop any null it returns.
     */
    private final ConverterFacade converterFacade;
    private final ShapeService shapeService;
    /**
     * Resolves the application an application shape refers to during create.
     */
    private final ApplicationService applicationService;
    private final ValidateUtilsService validateUtilsService;
    /**
     * Supplies the container service and the module configuration service used to resolve
     * references by id.
     */
    private final Processor processor;

    /**
     * All collaborators are supplied by the caller and stored as given; none is checked for null
     * here.
     */
    public ShapeFacadeImpl(ConverterFacade converterFacade, ShapeService shapeService, ApplicationService applicationService, ValidateUtilsService validateUtilsService, Processor processor) {
        this.converterFacade = converterFacade;
        this.shapeService = shapeService;
        this.applicationService = applicationService;
        this.validateUtilsService = validateUtilsService;
        this.processor = processor;
    }

    @Override
    public List<ShapeDTO> getAllRoot() {
        // Converts every root shape from the service and drops any bean that
        // converterFacade.convert maps to null, so the result can be shorter than the stored set.
        return shapeService.getAllRoot().stream().map(converterFacade::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public ShapeDTO find(Long id) {
        // The id is checked before the lookup; a well-formed id with no stored shape ends in
        // NotFindException rather than a null result.
        ValidateUtilsServiceImpl.checkId(id);
        return shapeService.findOne(id).map(converterFacade::convert).orElseThrow(() -> new NotFindException("Shape"));
    }

    @Override
    public List<ShapeDTO> find(ContainerDTO container) {
        ValidateUtilsServiceImpl.checkMainMin(container, "container");

        // The container is reloaded by id through the processor, so an unknown id throws
        // NotFindException before any shape is read; null conversions are dropped as in
        // getAllRoot.
        return shapeService.find(processor.getContainerService().findOne(container.getId()).orElseThrow(() -> new NotFindException("Container"))).stream().map(converterFacade::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public ShapeDTO create(ShapeDTO shapeDTO) {
        // New shapes pass checkMainCreate and then the validator with the New marker, whereas
        // update uses checkMainMin and the Exist marker.
        ValidateUtilsServiceImpl.checkMainCreate(shapeDTO, "shapeDTO");
        validateUtilsService.checkObjectByValidator(shapeDTO, New.class);

        // Stays null until one branch assigns it; a DTO type that no branch knows ends in
        // IllegalArgumentException before conversion is reached.
        ShapeBean shape = null;
        // The placing container is optional: a DTO without one yields a null containerBean and the
        // shape is created without a container, while a container id that finds nothing throws
        // NotFindException.
        IContainerBean containerBean = shapeDTO.getContainer() != null ? processor.getContainerService().findOne(shapeDTO.getContainer().getId()).orElseThrow(() -> new NotFindException("Container")) : null;
        // Branches are tried in order and the first instanceof match wins. Each passes the shared
        // name, container, parent id, point, size, offset, color, stroke width and description,
        // then the subtype's own fields. getSize() is read for width (x) and height (y), so the
        // DTO must carry a size.
        if (shapeDTO instanceof ContainerShapeDTO) {
            // Besides the placing container, a container shape refers to a second container given
            // by getContainerDTO(), resolved below and failing with NotFindException if it is
            // missing.
            ContainerShapeDTO shapeDTOCurrent = (ContainerShapeDTO) shapeDTO;
            shape = shapeService.createContainerShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getWidthImg(),
                    shapeDTOCurrent.getHeightImg(),
                    shapeDTOCurrent.getImageBytes(),
                    processor.getContainerService().findOne(shapeDTOCurrent.getContainerDTO().getId()).orElseThrow(() -> new NotFindException("Container"))
            );
        } else if (shapeDTO instanceof ApplicationShapeDTO) {
            // An application shape must reference an existing application, looked up through
            // ApplicationService.
            ApplicationShapeDTO shapeDTOCurrent = (ApplicationShapeDTO) shapeDTO;
            shape = shapeService.createApplicationShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getWidthImg(),
                    shapeDTOCurrent.getHeightImg(),
                    shapeDTOCurrent.getImageBytes(),
                    applicationService.findOne(shapeDTOCurrent.getApplicationDTO().getId()).orElseThrow(() -> new NotFindException("Application"))
            );
        } else if (shapeDTO instanceof ModuleConfigurationShapeDTO) {
            // The referenced module configuration is resolved through the processor and must
            // exist.
            ModuleConfigurationShapeDTO shapeDTOCurrent = (ModuleConfigurationShapeDTO) shapeDTO;
            shape = shapeService.createModuleConfigurationShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getWidthImg(),
                    shapeDTOCurrent.getHeightImg(),
                    shapeDTOCurrent.getImageBytes(),
                    processor.getModuleConfigurationService().findOne(shapeDTOCurrent.getModuleConfigurationDTO().getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"))
            );
        } else if (shapeDTO instanceof LineShapeDTO) {
            // A line carries a second point, a text and two arrow flags instead of an image or a
            // link to another entity.
            LineShapeDTO shapeDTOCurrent = (LineShapeDTO) shapeDTO;
            shape = shapeService.createLineShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getPoint2(),
                    shapeDTOCurrent.getText(),
                    shapeDTOCurrent.getShowArrow1(),
                    shapeDTOCurrent.getShowArrow2()
            );
        } else if (shapeDTO instanceof CircleShapeDTO) {
            // A circle adds only text and a filled flag.
            CircleShapeDTO shapeDTOCurrent = (CircleShapeDTO) shapeDTO;
            shape = shapeService.createCircleShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getText(),
                    shapeDTOCurrent.getFilled()
            );
        } else if (shapeDTO instanceof RectangleShapeDTO) {
            // Unlike circle and rhombus, a rectangle also takes image bytes next to its text and
            // filled flag.
            RectangleShapeDTO shapeDTOCurrent = (RectangleShapeDTO) shapeDTO;
            shape = shapeService.createRectangleShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getText(),
                    shapeDTOCurrent.getFilled(),
                    shapeDTOCurrent.getImageBytes()
            );
        } else if (shapeDTO instanceof TextShapeDTO) {
            // A text shape takes a font size in place of a filled flag.
            TextShapeDTO shapeDTOCurrent = (TextShapeDTO) shapeDTO;
            shape = shapeService.createTextShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getText(),
                    shapeDTOCurrent.getFontSize()
            );
        } else if (shapeDTO instanceof RhombusShapeDTO) {
            // Same extra fields as a circle: text and filled flag.
            RhombusShapeDTO shapeDTOCurrent = (RhombusShapeDTO) shapeDTO;
            shape = shapeService.createRhombusShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getText(),
                    shapeDTOCurrent.getFilled()
            );
        } else if (shapeDTO instanceof FileShapeDTO) {
            // A file shape carries a file name and its data.
            FileShapeDTO shapeDTOCurrent = (FileShapeDTO) shapeDTO;
            shape = shapeService.createFileShape(
                    shapeDTO.getName(),
                    containerBean,
                    shapeDTO.getParentId(),
                    shapeDTO.getPoint(),
                    shapeDTO.getSize().x,
                    shapeDTO.getSize().y,
                    shapeDTO.getOffset(),
                    shapeDTO.getColor(),
                    shapeDTO.getStrokeWidth(),
                    shapeDTO.getDescription(),
                    shapeDTOCurrent.getNameFile(),
                    shapeDTOCurrent.getData()
            );
        } else throw new IllegalArgumentException();
        // The caller gets a DTO built from the bean the service returned, not the input DTO.
        return converterFacade.convert(shape);
    }

    @Override
    public ShapeDTO update(ShapeDTO shapeDTO) {
        ValidateUtilsServiceImpl.checkMainMin(shapeDTO, "shapeDTO");
        validateUtilsService.checkObjectByValidator(shapeDTO, Exist.class);

        // Edits go to the getCopyForChange result of the stored bean, and only that copy is passed
        // to shapeService.update, so the bean returned by findOne is not modified here; an unknown
        // id throws NotFindException.
        ShapeBean shape = shapeService.findOne(shapeDTO.getId()).orElseThrow(() -> new NotFindException("Shape")).getCopyForChange();
        shape.setName(shapeDTO.getName());
        // A DTO without a container clears the stored container id rather than keeping the old
        // one.
        shape.setContainerId(shapeDTO.getContainer() != null ? shapeDTO.getContainer().getId() : null);
        shape.setParentId(shapeDTO.getParentId());
        shape.setPoint(shapeDTO.getPoint());
        // The size must be present, because its x and y are read for width and height.
        shape.setWidth(shapeDTO.getSize().x);
        shape.setHeight(shapeDTO.getSize().y);
        shape.setOffset(shapeDTO.getOffset());
        shape.setColor(shapeDTO.getColor());
        shape.setStrokeWidth(shapeDTO.getStrokeWidth());
        shape.setDescription(shapeDTO.getDescription());

        // Subtype fields are copied by casting the bean to the type that matches the DTO, so a DTO
        // whose kind differs from the stored bean's class throws ClassCastException. Linked
        // entities are set here by id only, without the existence lookup that create performs. A
        // DTO type that no branch matches keeps just the common fields and raises no error.
        if (shapeDTO instanceof ContainerShapeDTO) {
            ((ContainerShapeBean) shape).setWidthImg(((ContainerShapeDTO) shapeDTO).getWidthImg());
            ((ContainerShapeBean) shape).setHeightImg(((ContainerShapeDTO) shapeDTO).getHeightImg());
            ((ContainerShapeBean) shape).setImageBytes(((ContainerShapeDTO) shapeDTO).getImageBytes());
            ((ContainerShapeBean) shape).setContainerValueId(((ContainerShapeDTO) shapeDTO).getContainerDTO().getId());
        } else if (shapeDTO instanceof ApplicationShapeDTO) {
            ((ApplicationShapeBean) shape).setWidthImg(((ApplicationShapeDTO) shapeDTO).getWidthImg());
            ((ApplicationShapeBean) shape).setHeightImg(((ApplicationShapeDTO) shapeDTO).getHeightImg());
            ((ApplicationShapeBean) shape).setImageBytes(((ApplicationShapeDTO) shapeDTO).getImageBytes());
            ((ApplicationShapeBean) shape).setApplicationId(((ApplicationShapeDTO) shapeDTO).getApplicationDTO().getId());
        } else if (shapeDTO instanceof ModuleConfigurationShapeDTO) {
            ((ModuleConfigurationShapeBean) shape).setWidthImg(((ModuleConfigurationShapeDTO) shapeDTO).getWidthImg());
            ((ModuleConfigurationShapeBean) shape).setHeightImg(((ModuleConfigurationShapeDTO) shapeDTO).getHeightImg());
            ((ModuleConfigurationShapeBean) shape).setImageBytes(((ModuleConfigurationShapeDTO) shapeDTO).getImageBytes());
            ((ModuleConfigurationShapeBean) shape).setModuleConfigurationId(((ModuleConfigurationShapeDTO) shapeDTO).getModuleConfigurationDTO().getId());
        } else if (shapeDTO instanceof LineShapeDTO) {
            ((LineShapeBean) shape).setPoint2(((LineShapeDTO) shapeDTO).getPoint2());
            ((LineShapeBean) shape).setText(((LineShapeDTO) shapeDTO).getText());
            ((LineShapeBean) shape).setShowArrow1(((LineShapeDTO) shapeDTO).getShowArrow1());
            ((LineShapeBean) shape).setShowArrow2(((LineShapeDTO) shapeDTO).getShowArrow2());
        } else if (shapeDTO instanceof CircleShapeDTO) {
            ((CircleShapeBean) shape).setText(((CircleShapeDTO) shapeDTO).getText());
            ((CircleShapeBean) shape).setFilled(((CircleShapeDTO) shapeDTO).getFilled());
        } else if (shapeDTO instanceof RectangleShapeDTO) {
            ((RectangleShapeBean) shape).setText(((RectangleShapeDTO) shapeDTO).getText());
            ((RectangleShapeBean) shape).setFilled(((RectangleShapeDTO) shapeDTO).getFilled());
            ((RectangleShapeBean) shape).setImageBytes(((RectangleShapeDTO) shapeDTO).getImageBytes());
        } else if (shapeDTO instanceof TextShapeDTO) {
            ((TextShapeBean) shape).setText(((TextShapeDTO) shapeDTO).getText());
            ((TextShapeBean) shape).setFontSize(((TextShapeDTO) shapeDTO).getFontSize());
        } else if (shapeDTO instanceof RhombusShapeDTO) {
            ((RhombusShapeBean) shape).setText(((RhombusShapeDTO) shapeDTO).getText());
            ((RhombusShapeBean) shape).setFilled(((RhombusShapeDTO) shapeDTO).getFilled());
        } else if (shapeDTO instanceof FileShapeDTO) {
            ((FileShapeBean) shape).setNameFile(((FileShapeDTO) shapeDTO).getNameFile());
            ((FileShapeBean) shape).setData(((FileShapeDTO) shapeDTO).getData());
        }

        // The service result replaces the local copy, so the returned DTO reflects what the
        // service handed back.
        shape = shapeService.update(shape);
        return converterFacade.convert(shape);
    }

    @Override
    public ShapeDTO remove(ShapeDTO shapeDTO) {
        // Only the DTO's id is used; its other fields are ignored.
        ValidateUtilsServiceImpl.checkMainMin(shapeDTO, "shape");

        ShapeBean shape = shapeService.findOne(shapeDTO.getId()).orElseThrow(() -> new NotFindException("shape"));
        // Removal is given the stored bean, not the DTO, and the returned DTO is built from the
        // bean the service hands back.
        shape = shapeService.remove(shape);
        return converterFacade.convert(shape);
    }

    @Override
    public void update(ContainerDTO containerDTO, List<ShapeDTO> shapeDTOS) {
        // A null container means the root level: the existing set comes from getAllRoot and every
        // DTO gets a null container.
        if (containerDTO != null)
            ValidateUtilsServiceImpl.checkMainMin(containerDTO, "container");
        // If an empty list gets past this check, the removal step below deletes every shape at
        // that level.
        ValidateUtilsServiceImpl.checkObject(shapeDTOS, "shapeDTOS");

        // The existing shapes are copied into a new list before any DTO is saved. Shapes created
        // in the loop are therefore not in the snapshot and cannot be removed by the final step.
        List<ShapeBean> shapeBeans = new ArrayList<>(containerDTO != null ? shapeService.find(processor.getContainerService().findOne(containerDTO.getId()).orElseThrow(() -> new NotFindException("Container"))) : shapeService.getAllRoot());
        shapeDTOS.forEach(shapeDTO -> {
            // The caller's DTOs are modified in place: each one's container is overwritten with
            // containerDTO, so a listed shape ends up at this level whatever container it carried.
            shapeDTO.setContainer(containerDTO);
            try {
                // A null id means a new shape; any other id is treated as an edit of an existing
                // one.
                if (shapeDTO.getId() == null)
                    create(shapeDTO);
                else
                    update(shapeDTO);
            } catch (Exception e) {
                // Failures are logged and skipped so the remaining DTOs are still saved. A failed
                // edit still keeps its shape from removal below, because removal matches on the
                // DTO ids.
                logger.warn("error {} {}", shapeDTO.getId(), shapeDTO.getName(), e);
            }
        });

        // Removes each snapshot shape whose id no DTO carries. Example: stored ids 1, 2 and 3 with
        // DTOs carrying ids 1, null and 3 update 1 and 3, create one new shape and remove 2.
        shapeBeans.stream()
                .filter(s -> shapeDTOS.stream().noneMatch(s2 -> Objects.equals(s.getId(), s2.getId())))
                .forEach(shapeService::remove);
    }

    @Override
    public Long getContainerLastChange(ContainerDTO container) {
        // A null container passes a null id through to the service.
        return shapeService.getContainerLastChange(container != null ? container.getId() : null);
    }

    @Override
    public void cleanCache() {
        shapeService.cleanCache();
    }

}
