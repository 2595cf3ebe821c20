/*
 * Handles container management by turning ContainerDTOs into processor container beans and back
 * again. Lookups resolve each incoming DTO by id through the container service and throw
 * NotFindException when the container is missing. Create and update validate the DTO first,
 * statically through ValidateUtilsServiceImpl and then with the injected validator under the New
 * or Exist group. Import and export go through the system facade's processing file store: export
 * stores the XML service's result and returns its id, and import reads a file by id and then
 * deletes it.
 */
package ru.garmebex.core.facade;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.core.service.utils.XmlService;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

public class ContainerFacadeImpl implements ContainerFacade {
    private final Logger logger = LogManager.getLogger(getClass());
    private final ConverterFacade converterFacade;
    private final ValidateUtilsService validateUtilsService;
    /**
     * Does the XML conversion for importContainer and exportContainer.
     */
    private final XmlService xmlService;
    /**
     * Processing file store used by import and export: put returns an id, while get and delete
     * each take one.
     */
    private final SystemFacade systemFacade;
    private final Processor processor;

    public ContainerFacadeImpl(final ConverterFacade converterFacade,
                               final ValidateUtilsService validateUtilsService,
                               final XmlService xmlService,
                               final SystemFacade systemFacade,
                               final Processor processor) {
        this.converterFacade = converterFacade;
        this.validateUtilsService = validateUtilsService;
        this.xmlService = xmlService;
        this.systemFacade = systemFacade;
        this.processor = processor;
    }

    @Override
    public List<ContainerDTO> getAllRoot() {
        return processor.getContainerService().getAllRoot().stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public ContainerDTO find(final Long id) {
        // The id is validated before the lookup; any container may match here, while find by name
        // only searches roots.
        ValidateUtilsServiceImpl.checkId(id);
        return processor.getContainerService().findOne(id)
                .map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("Container"));
    }

    @Override
    public ContainerDTO find(final String name) {
        ValidateUtilsServiceImpl.checkString(name, "name");
        // Only root containers are searched by name, so a child container with this name is not
        // found.
        return processor.getContainerService().findRootByName(name)
                .map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("Container"));
    }

    @Override
    public List<ContainerDTO> findChilds(ContainerDTO containerDTO) {
        // Rejects a missing DTO; its id is then resolved to a bean, and that bean is passed to the
        // service's find to list children.
        ValidateUtilsServiceImpl.checkObject(containerDTO, "container");

        return processor.getContainerService().find(
                processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("Container"))
        ).stream()
                .map(converterFacade::convert)
                .collect(Collectors.toList());
    }

    @Override
    public ContainerDTO create(final ContainerDTO containerDTO) {
        // Two validation passes run in order: the static check first, then the New validation
        // group.
        ValidateUtilsServiceImpl.checkMainCreate(containerDTO, "containerDTO");
        validateUtilsService.checkObjectByValidator(containerDTO, New.class);
        // Without a parent, null is passed in its place; a given parent must exist, or
        // NotFindException is thrown before the service's create is called.
        final IContainerBean container = processor.getContainerService().create(
                containerDTO.getParent() != null ?
                        processor.getContainerService().findOne(containerDTO.getParent().getId())
                                .orElseThrow(() -> new NotFindException("Container")) : null,
                containerDTO.getName(),
                containerDTO.getEnable()
        );
        return converterFacade.convert(container);
    }

    @Override
    public ContainerDTO update(final ContainerDTO containerDTO) {
        ValidateUtilsServiceImpl.checkMainMin(containerDTO, "containerDTO");
        validateUtilsService.checkObjectByValidator(containerDTO, Exist.class);
        IContainerBean container = processor.getContainerService().findOne(containerDTO.getId())
                .orElseThrow(() -> new NotFindException("Container"));
        // Changes are made on getCopyForChange and not on the looked-up bean, and that copy is
        // what goes to the service's update.
        container = container.getCopyForChange();
        // The parent is set by id only, with no check here that the container exists; a null
        // parent in the DTO sets null.
        container.setParentId(containerDTO.getParent() != null ? containerDTO.getParent().getId() : null);
        container.setName(containerDTO.getName());
        container.setEnable(containerDTO.getEnable());

        container = processor.getContainerService().update(container);
        return converterFacade.convert(container);
    }

    @Override
    public ContainerDTO remove(final ContainerDTO containerDTO) {
        ValidateUtilsServiceImpl.checkMainMin(containerDTO, "containerDTO");
        // What gets converted and returned is the result of the service's remove, not the bean
        // looked up here.
        final IContainerBean container = processor.getContainerService().findOne(containerDTO.getId())
                .orElseThrow(() -> new NotFindException("container"));
        return converterFacade.convert(processor.getContainerService().remove(container));
    }

    @Override
    public ContainerDTO importContainer(final ContainerDTO containerDTO, final long processingFileId) throws Exception {
        // A null containerDTO imports with no target container. The processing file is fetched by
        // id and cast to File, so any other stored object throws ClassCastException.
        final ContainerDTO dto = converterFacade.convert(xmlService.importContainer(
                containerDTO != null ? processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("Container")) : null,
                (File) systemFacade.processingFileGet(processingFileId).get()));
        // The processing file is deleted only after a successful import; if the import throws, the
        // file stays in the store.
        systemFacade.processingFileDelete(processingFileId);
        return dto;
    }

    @Override
    public long exportContainer(ContainerDTO containerDTO) throws Exception {
        // Stores the XML service's export result as a processing file and returns that file's id.
        return systemFacade.processingFilePut(xmlService.exportContainer(
                processor.getContainerService().findOne(containerDTO.getId())
                .orElseThrow(() -> new NotFindException("Container"))));
    }

    @Override
    public ContainerDTO findByPath(final String path, final ContainerDTO parentContainer) {
        // With no parent, null is passed to the service as the starting container; the
        // NotFindException message includes the path that failed.
        return converterFacade.convert(processor.getContainerService().findByPath(
                path, parentContainer != null ?
                processor.getContainerService().findOne(parentContainer.getId())
                        .orElseThrow(() -> new NotFindException("Container")) : null).orElseThrow(
                () -> new NotFindException(String.format("Container %s", path))
        ));
    }

    @Override
    public String getPathName(final ContainerDTO containerDTO, final ContainerDTO rootContainer) {
        // Both containers are resolved before genPath runs; a null rootContainer is passed on as
        // null.
        return processor.getContainerService().genPath(processor.getContainerService().findOne(containerDTO.getId())
                .orElseThrow(() -> new NotFindException("Container")),
                rootContainer != null ? processor.getContainerService().findOne(rootContainer.getId())
                        .orElseThrow(() -> new NotFindException("Container")) : null);
    }

    @Override
    public String getExtension() {
        return "smcc";
    }

    @Override
    public ContainerDTO copy(ContainerDTO containerDTO, ContainerDTO parentContainerDTO) {
        // The source container must exist. A null parentContainerDTO gives the copy a null target,
        // while a target that is given but missing fails with NotFindException naming target.
        return converterFacade.convert(processor.getContainerService().copy(
                processor.getContainerService().findOne(containerDTO.getId())
                        .orElseThrow(() -> new NotFindException("container")),
                parentContainerDTO != null ? processor.getContainerService().findOne(parentContainerDTO.getId())
                    .orElseThrow(() -> new NotFindException("target")) : null));
    }
}
