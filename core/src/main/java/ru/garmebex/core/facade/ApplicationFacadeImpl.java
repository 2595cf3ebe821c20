/*
 * Implements ApplicationFacade as a thin layer between DTOs and the application beans held by
 * ApplicationService. Most calls resolve DTO ids to beans through the services or through the
 * Processor's container and execution-context services, throwing NotFindException when a required
 * id is unknown. They then delegate the work and convert the results back with ConverterFacade.
 * Create and update edit a copy from getCopyForChange, attach change elements and settings to it,
 * and persist it with one final applicationService.update. Import and export pass files through
 * SystemFacade's processing-file store, addressed by long ids.
 */
package ru.garmebex.core.facade;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.other.utils.BeanUtil;
import ru.garmebex.core.service.app.ApplicationChangeElementsService;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.app.ApplicationSettingsService;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.core.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.core.service.execution.ExecutionContextService;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.core.service.utils.XmlService;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.validation.Exist;
import ru.garmebex.remote.api.validation.New;

public class ApplicationFacadeImpl implements ApplicationFacade {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ConverterFacade converterFacade;
    private final ApplicationService applicationService;
    private final ApplicationChangeElementsService applicationChangeElementsService;
    private final ExecutionContextService executionContextService;
    private final ModuleConfigurationSettingService moduleConfigurationSettingService;
    private final Processor processor;
    private final ValidateUtilsService validateUtilsService;
    private final XmlService xmlService;
    private final ApplicationSettingsService applicationSettingsService;
    /**
     * Bytes of the default icon; update compares incoming icons against it, so the default is
     * stored as null instead of being kept per application.
     */
    private final byte[] iconDefault;
    private final ModuleConfigurationVariableService moduleConfigurationVariableService;
    private final SystemFacade systemFacade;
    private final ModuleConfigurationService moduleConfigurationService;

    public ApplicationFacadeImpl(ConverterFacade converterFacade, ApplicationService applicationService,
                                 ApplicationChangeElementsService applicationChangeElementsService,
                                 ExecutionContextService executionContextService,
                                 ModuleConfigurationSettingService moduleConfigurationSettingService,
                                 Processor processor, ValidateUtilsService validateUtilsService,
                                 XmlService xmlService, byte[] iconDefault, ApplicationSettingsService applicationSettingsService,
                                 ModuleConfigurationVariableService moduleConfigurationVariableService, SystemFacade systemFacade,
                                 ModuleConfigurationService moduleConfigurationService) throws IOException {
        this.converterFacade = converterFacade;
        this.applicationService = applicationService;
        this.applicationChangeElementsService = applicationChangeElementsService;
        this.executionContextService = executionContextService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.processor = processor;
        this.validateUtilsService = validateUtilsService;
        this.xmlService = xmlService;
        this.iconDefault = iconDefault;
        this.applicationSettingsService = applicationSettingsService;
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.systemFacade = systemFacade;
        this.moduleConfigurationService = moduleConfigurationService;
    }

    @Override
    public List<ApplicationDTO> getAll() {
        // Each list method maps the service's beans one by one through ConverterFacade into a new
        // DTO list, in the order the service returns them.
        return applicationService.getAll().stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public List<ApplicationDTO> getAllWork() {
        return applicationService.getAllWork().stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public List<ApplicationDTO> getAllExecutable() {
        return applicationService.getAllExecutable().stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public List<ApplicationDTO> getAllRoot() {
        return applicationService.getAllRoot().stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public List<ApplicationDTO> find(ContainerDTO containerDTO) {
        // The container is resolved by id first, so an unknown container id fails with
        // NotFindException before any application lookup; the cast adapts the container service's
        // result to the type applicationService.find expects.
        return applicationService.find((IContainerBean) processor.getContainerService()
                .findOne(containerDTO.getId()).orElseThrow(() -> new NotFindException("Container")))
                .stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public List<ApplicationDTO> findIncludeParents(ContainerDTO containerDTO) {
        // Same container resolution as find, but delegates to findIncludeParents.
        return applicationService.findIncludeParents((IContainerBean) processor.getContainerService()
                .findOne(containerDTO.getId()).orElseThrow(() -> new NotFindException("Container")))
                .stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public ApplicationDTO findOne(Long id) {
        // The id is validated statically before the lookup, and a missing application raises
        // NotFindException rather than returning null.
        ValidateUtilsServiceImpl.checkId(id);
        return applicationService.findOne(id).map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("Application not find"));
    }

    @Override
    public ApplicationDTO findByName(String name) {
        ValidateUtilsServiceImpl.checkString(name, "name");
        // Looks up through findRootByName; compare findByPath below, which returns null instead of
        // throwing.
        return applicationService.findRootByName(name).map(converterFacade::convert)
                .orElseThrow(() -> new NotFindException("Application not find"));
    }

    @Override
    public Boolean isWork(ApplicationDTO applicationDTO) {
        ValidateUtilsServiceImpl.checkMainMin(applicationDTO, "applicationDTO");
        // An unknown id yields null here, and isWork then answers false instead of throwing,
        // unlike mayExecute below.
        IApplicationBean application =
                applicationService.findOne(applicationDTO.getId()).orElse(null);
        return application != null &&
                applicationService.isExecute(application);
    }

    @Override
    public List<Long> isWorkAll() {
        // Takes the applications reported by getAllWork and keeps only those for which isExecute
        // currently holds, returning their ids.
        return applicationService.getAllWork().stream().filter(applicationService::isExecute)
                .map(IIdGet::getId).collect(Collectors.toList());
    }

    @Override
    public Boolean mayExecute(ApplicationDTO applicationDTO) {
        ValidateUtilsServiceImpl.checkMainMin(applicationDTO, "applicationDTO");
        ApplicationBean application = applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application not find"));
        // Execution is allowed when nothing is running, or when it is running but marked
        // thread-safe; for example, running with threadSafe false gives false, and running with
        // threadSafe true gives true.
        return !applicationService.isExecute(application) || application.getThreadSafe();
    }

    @Override
    public ApplicationDTO create(ApplicationDTO applicationDTO) {
        // Both the static create check and the validator group New must pass before any container
        // or parent lookup happens.
        ValidateUtilsServiceImpl.checkMainCreate(applicationDTO, "applicationDTO");
        validateUtilsService.checkObjectByValidator(applicationDTO, New.class);
        // The container is mandatory and must exist, while the parent is optional; a given parent
        // with an unknown id fails with NotFindException. OS and architecture are mapped between
        // enums by constant name, so a name missing from OsType or ArchType makes valueOf throw
        // IllegalArgumentException. For the five execution-context lists, Optional.stream inside
        // flatMap drops ids that do not resolve, so unknown contexts are skipped without failing.
        ApplicationBean application = applicationService.create((IContainerBean) processor.getContainerService()
                        .findOne(applicationDTO.getContainer().getId()).orElseThrow(() -> new NotFindException("Container")),
                applicationDTO.getParent() != null ? applicationService.findOne(applicationDTO.getParent().getId())
                        .orElseThrow(() -> new NotFindException("Application")) : null,
                applicationDTO.getName(),
                applicationDTO.getVer(),
                OsType.valueOf(applicationDTO.getOs().name()),
                ArchType.valueOf(applicationDTO.getArch().name()),
                applicationDTO.getAuthor(),
                applicationDTO.getContacts(),
                applicationDTO.getHomePage(),
                applicationDTO.getCategories(),
                applicationDTO.getDate(),
                applicationDTO.getThreadSafe(), applicationDTO.getAutoStartUp(),
                applicationDTO.getExecutionContextsForPostInstall().stream().flatMap(ec -> processor.getExecutionContextService().findOne(ec.getId()).stream()).collect(Collectors.toList()),
                applicationDTO.getExecutionContextsForStart().stream().flatMap(ec -> processor.getExecutionContextService().findOne(ec.getId()).stream()).collect(Collectors.toList()),
                applicationDTO.getExecutionContextsForPreStop().stream().flatMap(ec -> processor.getExecutionContextService().findOne(ec.getId()).stream()).collect(Collectors.toList()),
                applicationDTO.getExecutionContextsForPreRemove().stream().flatMap(ec -> processor.getExecutionContextService().findOne(ec.getId()).stream()).collect(Collectors.toList()),
                applicationDTO.getExecutionContextsSystem().stream().flatMap(ec -> processor.getExecutionContextService().findOne(ec.getId()).stream()).collect(Collectors.toList()),
                applicationDTO.getEnable(), applicationDTO.getIcon());
//после создания надо еще обновить настроечные параметры
        ApplicationBean applicationCopy = application.getCopyForChange();
        // Change elements and settings refer to the created application, so they are attached to
        // its change copy only after create; that copy is what gets persisted below.
        applicationDTO.getChangeElements().forEach(x -> {
            applicationChangeElementsService.create(applicationCopy, x.getType(), x.getAction(),
                    x.getTargetId(), x.getPosition(), x.getValue());
        });
        applicationDTO.getSettings().forEach(x -> {
            // Each referenced setting, variable, configuration or execution context is looked up
            // by id, and an absent reference or an unknown id becomes null rather than an error.
            applicationSettingsService.create(applicationCopy, x.getName(), x.getType(),
                    x.getSetting() != null ? moduleConfigurationSettingService.findOneDAO(x.getSetting().getId()).orElse(null) : null,
                    x.getVariable() != null ? moduleConfigurationVariableService.findOneDAO(x.getVariable().getId()).orElse(null) : null,
                    x.getConfiguration() != null ? moduleConfigurationService.findOneDAO(x.getConfiguration().getId()).orElse(null) : null,
                    x.getTransients(),
                    x.getVisible(),
                    x.getEcForExec() != null ? executionContextService.findOneDAO(x.getEcForExec().getId()).orElse(null) : null, true);
        });
        // The bean returned by update replaces the one from create, so the DTO is built from the
        // persisted copy.
        application = applicationService.update(applicationCopy);
        return converterFacade.convert(application);
    }

    @Override
    public ApplicationDTO update(ApplicationDTO applicationDTO) {
        // Uses the Exist validation group, the counterpart of New in create.
        ValidateUtilsServiceImpl.checkMainMin(applicationDTO, "applicationDTO");
        validateUtilsService.checkObjectByValidator(applicationDTO, Exist.class);
        // All edits go to a change copy, and nothing is persisted until applicationService.update
        // at the end, after both child collections are synchronised.
        ApplicationBean application = applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application")).getCopyForChange();
        // A null parent in the DTO clears the parent id.
        application.setParentId(applicationDTO.getParent() != null ? applicationDTO.getParent().getId() : null);
        // Unlike create, the container and parent are stored by id without a lookup confirming
        // that they exist.
        application.setContainerId(applicationDTO.getContainer().getId());
        application.setName(applicationDTO.getName());

        application.setVer(applicationDTO.getVer());
        application.setOs(OsType.valueOf(applicationDTO.getOs().name()));
        application.setArch(ArchType.valueOf(applicationDTO.getArch().name()));
        application.setAuthor(applicationDTO.getAuthor());
        application.setContacts(applicationDTO.getContacts());
        application.setHomePage(applicationDTO.getHomePage());
        application.setCategories(applicationDTO.getCategories());
        // The date is set to the current time on every update; the DTO's date, which create uses,
        // is ignored here.
        application.setDate(new Date());
        // Execution contexts are stored as plain id lists taken from the DTOs, without the
        // existence lookup that create performs.
        application.setExecutionContextsForPostInstall(applicationDTO.getExecutionContextsForPostInstall().stream().map(ExecutionContextDTO::getId).collect(Collectors.toList()));
        application.setExecutionContextsForStart(applicationDTO.getExecutionContextsForStart().stream().map(ExecutionContextDTO::getId).collect(Collectors.toList()));
        application.setExecutionContextsForPreStop(applicationDTO.getExecutionContextsForPreStop().stream().map(ExecutionContextDTO::getId).collect(Collectors.toList()));
        application.setExecutionContextsForPreRemove(applicationDTO.getExecutionContextsForPreRemove().stream().map(ExecutionContextDTO::getId).collect(Collectors.toList()));
        application.setExecutionContextsSystem(applicationDTO.getExecutionContextsSystem().stream().map(ExecutionContextDTO::getId).collect(Collectors.toList()));

        // Synchronises the stored change elements with the DTO list. The matcher pairs an incoming
        // element with the stored one of equal id; ids that are null or not positive get
        // Optional.empty, so an element with id 0, for example, is never matched to a stored one.
        BeanUtil.updateCollection(applicationChangeElementsService.find(application), applicationDTO.getChangeElements(),
                (l, o) -> o.getId() != null && o.getId() > 0 ? l.stream()
                        .filter(ace2 -> Objects.equals(ace2.getId(), o.getId())).findFirst()
                        : Optional.empty(),
                (bean, o) -> {
                    // When target, position or value changed, the old element is uninstalled
                    // before its fields are overwritten, so the uninstall still sees the previous
                    // values; a change only in type or action does not trigger it.
                    if (!Objects.equals(bean.getTargetId(), o.getTargetId()) ||
                            !Objects.equals(bean.getPosition(), o.getPosition()) ||
                            !Objects.equals(bean.getValue(), o.getValue())) {
                        applicationService.uninstallChangeElement(application, bean);
                    }
                    bean.setType(o.getType());
                    bean.setAction(o.getAction());
                    bean.setTargetId(o.getTargetId());
                    bean.setPosition(o.getPosition());
                    bean.setValue(o.getValue());
                    return applicationChangeElementsService.update(bean);
                },
                (o) -> {
                    // New elements are created against the change copy, the same object later
                    // passed to applicationService.update.
                    return applicationChangeElementsService.create(application, o.getType(), o.getAction(), o.getTargetId(), o.getPosition(), o.getValue());
                }, (bean) -> {
                    // Removal deletes the stored element and then uninstalls it from the
                    // application.
                    applicationChangeElementsService.remove(bean);
                    applicationService.uninstallChangeElement(application, bean);
                });

        application.setThreadSafe(applicationDTO.getThreadSafe());
        application.setAutoStartUp(applicationDTO.getAutoStartUp());
        // An icon that matches iconDefault byte for byte is stored as null, as is a missing one;
        // for example, a client that echoes back the default icon leaves the field empty.
        application.setIcon(applicationDTO.getIcon() != null && !Arrays.equals(applicationDTO.getIcon(), iconDefault) ? applicationDTO.getIcon() : null);
        application.setEnable(applicationDTO.getEnable());

        // Settings are synchronised with the same id matching as change elements. Updates store
        // the referenced ids directly, while new settings resolve them through findOneDAO and fall
        // back to null for unknown ids; removal goes to applicationSettingsService::remove with no
        // uninstall step.
        BeanUtil.updateCollection(applicationSettingsService.find(application), applicationDTO.getSettings(),
                (l, o) -> o.getId() != null && o.getId() > 0 ? l.stream()
                        .filter(ace2 -> Objects.equals(ace2.getId(), o.getId())).findFirst()
                        : Optional.empty(),
                (bean, o) -> {
                    bean.setName(o.getName());
                    bean.setType(o.getType());
                    bean.setSettingId(o.getSetting() != null ? o.getSetting().getId() : null);
                    bean.setVariableId(o.getVariable() != null ? o.getVariable().getId() : null);
                    bean.setConfigurationId(o.getConfiguration() != null ? o.getConfiguration().getId() : null);
                    bean.setTransients(o.getTransients());
                    bean.setVisible(o.getVisible());
                    bean.setEcForExecId(o.getEcForExec() != null ? o.getEcForExec().getId() : null);
                    return applicationSettingsService.update(bean);
                },
                (o) -> {
                    return applicationSettingsService.create(application, o.getName(), o.getType(),
                            o.getSetting() != null ? moduleConfigurationSettingService.findOneDAO(o.getSetting().getId()).orElse(null) : null,
                            o.getVariable() != null ? moduleConfigurationVariableService.findOneDAO(o.getVariable().getId()).orElse(null) : null,
                            o.getConfiguration() != null ? moduleConfigurationService.findOneDAO(o.getConfiguration().getId()).orElse(null) : null,
                            o.getTransients(), o.getVisible(), o.getEcForExec() != null ? executionContextService.findOneDAO(o.getEcForExec().getId()).orElse(null) : null, true);
                }, applicationSettingsService::remove);
        // The single point where all field edits made on the copy above are persisted.
        ApplicationBean applicationBean = applicationService.update(application);
        return converterFacade.convert(applicationBean);
    }

    @Override
    public void remove(ApplicationDTO applicationDTO) {
        ValidateUtilsServiceImpl.checkMainMin(applicationDTO, "applicationDTO");
        // A failed lookup raises NotFindException before anything is removed; the removal itself
        // is delegated to applicationService.remove.
        ApplicationBean application = applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application"));
        application = applicationService.remove(application);
    }

    @Override
    public Long start(ApplicationDTO applicationDTO) {
        ValidateUtilsServiceImpl.checkMainMin(applicationDTO, "applicationDTO");
        ApplicationBean application = applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application"));
        // Returns the Long produced by applicationService.start unchanged.
        return applicationService.start(application);
    }


    @Override
    public void stop(ApplicationDTO applicationDTO, Long id, boolean async) {
        // The instance id is checked before the DTO, so a bad id fails first even when the DTO is
        // also invalid.
        ValidateUtilsServiceImpl.checkId(id);
        ValidateUtilsServiceImpl.checkMainMin(applicationDTO, "applicationDTO");
        ApplicationBean application = applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application"));
        applicationService.stop(application, id, async);
    }

    @Override
    public void stopAll(ApplicationDTO applicationDTO, boolean async) {
        ValidateUtilsServiceImpl.checkMainMin(applicationDTO, "applicationDTO");
        ApplicationBean application = applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application"));
        // Same lookup as stop, but without an instance id; async is forwarded unchanged.
        applicationService.stopAll(application, async);
    }

    @Override
    public ApplicationDTO importApplication(long fileId, boolean root, String name) throws Exception {
        // root and name go straight to xmlService. The processing file is deleted only after both
        // import and conversion succeed, so if either throws, the file stays in the store.
        ApplicationDTO dto = converterFacade.convert(xmlService.importApplication(systemFacade.processingFileGet(fileId).get(), root, name));
        systemFacade.processingFileDelete(fileId);
        return dto;
    }

    @Override
    public String checkForImport(long fileId, boolean root) throws Exception {
        // Reads the processing file without deleting it, so the same fileId can afterwards be
        // passed to importApplication.
        File file = systemFacade.processingFileGet(fileId).get();
        return xmlService.checkForImport(file, root);
    }

    @Override
    public long exportApplication(ApplicationDTO applicationDTO) throws Exception {
        // Exports the stored application through xmlService and registers the result with the
        // processing-file store; the returned long is the id given by processingFilePut.
        return systemFacade.processingFilePut(xmlService.exportApplication(applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application"))));
    }

    @Override
    public String getExtension() {
        // Fixed file extension string, returned as a literal with no leading dot.
        return "smca";
    }

    @Override
    public List<ApplicationDTO> findChilds(ApplicationDTO applicationDTO) {
        // Uses the find overload that takes an application bean instead of a container, after
        // resolving the DTO id; an unknown id raises NotFindException.
        return applicationService.find(applicationService.findOne(applicationDTO.getId())
                        .orElseThrow(() -> new NotFindException("Application"))).stream()
                .map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public boolean isExecute(ApplicationDTO applicationDTO, Long id) {
        // Unlike isWork, an unknown id throws here, and the check is narrowed to the given
        // instance id.
        return applicationService.isExecute(applicationService.findOne(applicationDTO.getId())
                        .orElseThrow(() -> new NotFindException("Application")),
                id);
    }

    @Override
    public boolean isExecutable(ApplicationDTO applicationDTO) {
        // Resolves the bean first, so an unknown id throws instead of answering false.
        return applicationService.isExecutable(applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application")));
    }

    @Override
    public String getPathName(ApplicationDTO applicationDTO) {
        // The path string is built by applicationService.genPath from the stored bean.
        return applicationService.genPath(applicationService.findOne(applicationDTO.getId())
                .orElseThrow(() -> new NotFindException("Application")));
    }

    @Override
    public String getNickName() {
        // The nickname is held by ApplicationService, and this facade only forwards get and set.
        return applicationService.getNickName();
    }

    @Override
    public void setNickName(String nickName) {
        applicationService.setNickName(nickName);
    }

    @Override
    public ApplicationDTO findByPath(String name) {
        // Unlike findByName, a missing match yields null rather than NotFindException; null is
        // passed as the second argument of findByPath.
        return applicationService.findByPath(name, null).map(converterFacade::convert).orElse(null);
    }

}
