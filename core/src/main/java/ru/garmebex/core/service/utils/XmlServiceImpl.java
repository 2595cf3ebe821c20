/*
 * Imports and exports applications and containers as zip archives that hold an XML descriptor,
 * bundled module packages (.smcm) and configuration work directories. An import opens the archive
 * through the VFS zip scheme, unmarshals the descriptor with JAXB and loads any bundled modules.
 * createContainer then builds containers, configurations, settings, variables, execution contexts
 * and shapes, recording them in a tree keyed by container path. updateExecutionContext runs as a
 * second pass and wires cross-references and context sources once every target exists. An
 * application import also reconciles change elements, application settings, messages and lifecycle
 * context lists, then installs the application and syncs the scheduler; export walks the same
 * structures the other way, turning ids into paths. init must supply the Processor before any
 * import or export, because nearly every step goes through its services.
 */
package ru.garmebex.core.service.utils;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.bean.ContainerBean;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationChangeElementBean;
import ru.garmebex.core.dto.bean.app.ApplicationSettingBean;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationBean;
import ru.garmebex.core.dto.bean.executions.ExecutionContextBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterNumberBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterObjectPathsBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterPositionBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringContainBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringEqualsBean;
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
import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationSetting;
import ru.garmebex.core.dto.entity.cfg.ModuleConfigurationVariable;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.dto.xml.cfg.ApplicationChangeElementXml;
import ru.garmebex.core.dto.xml.cfg.ApplicationSettingXml;
import ru.garmebex.core.dto.xml.cfg.ApplicationXml;
import ru.garmebex.core.dto.xml.cfg.ContainerXml;
import ru.garmebex.core.dto.xml.cfg.ContextSourceXml;
import ru.garmebex.core.dto.xml.cfg.ExecutionContextXml;
import ru.garmebex.core.dto.xml.cfg.ModuleConfigurationSettingXml;
import ru.garmebex.core.dto.xml.cfg.ModuleConfigurationVariableXml;
import ru.garmebex.core.dto.xml.cfg.ModuleConfigurationXml;
import ru.garmebex.core.dto.xml.cfg.SourceFilterXml;
import ru.garmebex.core.dto.xml.graphics.ShapeType;
import ru.garmebex.core.dto.xml.graphics.ShapeXml;
import ru.garmebex.core.other.utils.BeanUtil;
import ru.garmebex.core.other.utils.CommonStrings;
import ru.garmebex.core.other.utils.FileToolImpl;
import ru.garmebex.core.other.utils.FileUtils;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.app.ApplicationChangeElementsService;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.app.ApplicationSettingsService;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.core.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.core.service.execution.ExecutionContextService;
import ru.garmebex.core.service.graphics.ShapeService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.scheduling.MyScheduler;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.module.IConfiguration;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;
import ru.garmebex.remote.api.tool.VersionUtils;

/**
 * The casts of Optional contents returned by processor services, such as (IContainerBean)
 * ...orElse(null), are the unchecked operations this suppression covers.
 */
@SuppressWarnings({"unchecked", "SameParameterValue"})
public class XmlServiceImpl implements XmlService {
    private final Logger logger = LogManager.getLogger(getClass());

    private final ApplicationService applicationService;
    private final ModuleDefinitionService moduleDefinitionService;
    private final ApplicationChangeElementsService applicationChangeElementsService;
    private final ShapeService shapeService;
    private final MyScheduler myScheduler;
    private final MessageService messageService;
    private final ApplicationSettingsService applicationSettingsService;
    // These four services are used only through findOneDAO, to fetch the entity objects that
    // applicationSettingsService.create takes as arguments, while the processor's services of the
    // same kind return beans used for path lookups.
    private final ModuleConfigurationSettingService moduleConfigurationSettingServiceLocal;
    private final ModuleConfigurationVariableService moduleConfigurationVariableServiceLocal;
    private final ExecutionContextService executionContextServiceLocal;
    private final ModuleConfigurationService moduleConfigurationServiceLocal;

    // Each unmarshaller and marshaller pair is bound to one root type, ApplicationXml or
    // ContainerXml, is built once in the constructor and is reused by every import and export
    // call.
    private Unmarshaller umApplicationXml;
    private Marshaller mApplicationXml;
    private Unmarshaller umContainerXml;
    private Marshaller mContainerXml;

    // Not set by the constructor: it stays null until init is called, and every import, export and
    // check method dereferences it, so init must run before any of them.
    private Processor processor;

    public XmlServiceImpl(ApplicationService applicationService, ModuleDefinitionService moduleDefinitionService, ApplicationChangeElementsService applicationChangeElementsService, ShapeService shapeService, MyScheduler myScheduler, MessageService messageService, ApplicationSettingsService applicationSettingsService, ModuleConfigurationSettingService moduleConfigurationSettingServiceLocal, ModuleConfigurationVariableService moduleConfigurationVariableServiceLocal, ExecutionContextService executionContextServiceLocal, ModuleConfigurationService moduleConfigurationServiceLocal) {
        this.applicationService = applicationService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.applicationChangeElementsService = applicationChangeElementsService;
        this.shapeService = shapeService;
        this.myScheduler = myScheduler;
        this.messageService = messageService;
        this.applicationSettingsService = applicationSettingsService;
        this.moduleConfigurationSettingServiceLocal = moduleConfigurationSettingServiceLocal;
        this.moduleConfigurationVariableServiceLocal = moduleConfigurationVariableServiceLocal;
        this.executionContextServiceLocal = executionContextServiceLocal;
        this.moduleConfigurationServiceLocal = moduleConfigurationServiceLocal;
        // Any JAXB setup failure is wrapped in MainException, so the service cannot be constructed
        // at all without working bindings for both descriptor types.
        try {
            JAXBContext context = JAXBContext.newInstance(ApplicationXml.class);
            umApplicationXml = context.createUnmarshaller();
            mApplicationXml = context.createMarshaller();
            // Formatted output makes the marshalled descriptor indented and line-broken inside the
            // exported archive; it has no effect on import.
            mApplicationXml.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            context = JAXBContext.newInstance(ContainerXml.class);
            umContainerXml = context.createUnmarshaller();
            mContainerXml = context.createMarshaller();
            mContainerXml.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        } catch (Exception e) {
            throw new MainException("error init JAXB", e);
        }
    }

    // Completes construction by handing over the Processor, whose container, configuration,
    // execution context, context source, setting, variable and filter services this class
    // delegates to.
    public void init(Processor processor) {
        this.processor = processor;
    }

    // parses imported xml without DTD and external entity processing
    private Object unmarshal(Unmarshaller unmarshaller, String xmlContent) throws Exception {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // A new factory is built on every call, so the DTD and external-entity switches apply to
        // each parse; the caller casts the returned root to ApplicationXml or ContainerXml
        // according to which unmarshaller it passed in.
        return unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(xmlContent)));
    }

    @Override
    public IContainerBean importContainer(IContainerBean parent, File file) throws Exception {
        // The file is opened with the VFS "zip:" scheme so its entries can be listed like a
        // directory. The try-with-resources closes the archive only after modules and work
        // directories have been read from it.
        logger.debug("start importContainer");
        IContainerBean container = null;
        try (FileObject mainFile = VFS.getManager().resolveFile("zip:" + file.toURI())) {
            // Only a top-level entry named exactly container.xml is accepted; an archive without
            // one fails with MainException "wrong format" before anything is created.
            FileObject containerXmlFileObject = Arrays.stream(mainFile.getChildren())
                    .filter(fo -> fo.getName().getBaseName().equals("container.xml"))
                    .findFirst()
                    .orElseThrow(() -> new MainException("wrong format"));
            String xmlContent = IOUtils.toString(containerXmlFileObject.getContent().getInputStream());
            ContainerXml containerXml = (ContainerXml) unmarshal(umContainerXml, xmlContent);

            // Bundled modules are loaded without force before the container is built, so the
            // module-definition checks and lookups inside the private importContainer and
            // createContainer can find them.
            loadModules(mainFile, false);

            // The new container's name is the normalized XML name passed through genFirstFreeName
            // against its siblings under parent, so importing the same archive twice creates a
            // second container instead of merging into the first.
            container = processor.getContainerService().create(parent,
                    CommonStrings.genFirstFreeName(
                            processor.getContainerService().find(parent).stream().map(IContainerBean::getName).collect(Collectors.toList()),
                            CommonStrings.normalize(containerXml.getName())
                    ),
                    containerXml.getEnable()
            );
            // No application and no transient settings are passed, so every setting and variable
            // in the XML is written; force is false, so any missing module definition aborts the
            // import with IllegalArgumentException.
            importContainer(null, container, containerXml, null, false);
            // Work directories are restored last because their folders are matched to
            // configurations by path inside the new container, and those configurations exist only
            // after the import above.
            loadWorkDirectories(container, mainFile);
        }
        logger.debug("stop importContainer");
        return container;
    }

    private void importContainer(ApplicationBean application, IContainerBean container, ContainerXml containerXml, List<String> transientSettings, boolean force) {
        logger.debug("start importContainer");
        // A non-blank result is a comma-joined list of missing module names, for example "modules:
        // a,b". With force the check is skipped and a missing definition surfaces later as
        // NotFindException from createContainer.
        String errors = checkModuleMain(containerXml, null, force);
        if (StringUtils.isNotBlank(errors)) {
            throw new IllegalArgumentException("modules: " + errors);
        }
        // First-pass bookkeeping: the first map keeps, per created configuration, its XML
        // execution contexts for later wiring; the second keeps, per container path relative to
        // the import root, the configurations and contexts created there, so paths can be resolved
        // without querying storage.
        Map<IModuleConfigurationBean, List<ExecutionContextXml>> moduleConfigurationXmlListHashMap = new HashMap<>();
        Map<String, Map<IModuleConfigurationBean, List<IExecutionContextBean>>> configTree = new HashMap<>();
        createContainer(application, container, container, containerXml, moduleConfigurationXmlListHashMap, configTree, transientSettings);
        // Flattens the per-container tree into one configuration-to-contexts map, so
        // updateExecutionContext can find a configuration's contexts whichever container holds it.
        Map<IModuleConfigurationBean, List<IExecutionContextBean>> configurationMap = configTree.values().stream().flatMap(e -> e.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // The second pass runs only after the whole tree exists, so a context may reference
        // configurations or contexts that the depth-first walk created after it.
        moduleConfigurationXmlListHashMap.forEach((k, v) -> updateExecutionContext(application, container, k, v, configTree, configurationMap));
        logger.debug("stop importContainer");
    }

    private String checkModuleMain(ContainerXml containerXml, Collection<String> needModules, boolean force) {
        // A fresh set is filled, so a caller's collection is never modified; every call in this
        // class passes null here, starting from an empty set.
        Set<String> needModulesTmp = needModules != null ? new HashSet<>(needModules) : new HashSet<>();
        if (!force) {
            checkModule(containerXml, needModulesTmp);
        }
        // Null signals that nothing is missing; otherwise names are joined with commas in HashSet
        // iteration order, for example "a,b" or "b,a".
        return needModulesTmp.isEmpty() ? null : StringUtils.join(needModulesTmp, ",");
    }

    private void checkModule(ContainerXml containerXml, Set<String> needModules) {
        // Children are checked first, then each configuration: its module definition must be
        // installed and, when the XML names a version, versionCompare of the installed version
        // against it must be zero or positive. With 1.1 installed and 1.2 required, a negative
        // result adds the module name to the set.
        containerXml.getChilds().forEach(c -> checkModule(c, needModules));
        containerXml.getConfigurations().forEach(c -> moduleDefinitionService.findOne(c.getModuleDefinition())
                .filter(md -> StringUtils.isBlank(c.getModuleDefinitionVersion())
                        || VersionUtils.versionCompare(md.getVer(), c.getModuleDefinitionVersion()) >= 0)
                .ifPresentOrElse(
                        v -> {
                        },
                        () -> needModules.add(c.getModuleDefinition())));
    }

    @Override
    public ApplicationBean importApplication(File file, boolean force, String newName) throws Exception {
        logger.debug("start importApplication");
        ApplicationBean application = null;
        try (FileObject mainFile = VFS.getManager().resolveFile("zip:" + file.toURI())) {
            // Same archive handling as the container import, but the archive must contain a
            // top-level application.xml; the real work is done by the private importApplication
            // while the archive is still open.
            FileObject applicationXmlFileObject = Arrays.stream(mainFile.getChildren())
                    .filter(fo -> fo.getName().getBaseName().equals("application.xml"))
                    .findFirst()
                    .orElseThrow(() -> new MainException("wrong format"));
            String xmlContent = IOUtils.toString(applicationXmlFileObject.getContent().getInputStream());
            ApplicationXml applicationXml = (ApplicationXml) unmarshal(umApplicationXml, xmlContent);
            application = importApplication(applicationXml, mainFile, force, newName);
        }
        logger.debug("stop importApplication");
        return application;
    }

    @Override
    public String checkForImport(File file, boolean force) throws Exception {
        logger.debug("start checkForImport");
        // The descriptor is read straight from the zip by FileUtils, without VFS; nothing is
        // created here except modules, which may be loaded from the archive when they are missing.
        String xmlContent = FileUtils.readFileAsTextInZip(file.getAbsolutePath(), "application.xml", StandardCharsets.UTF_8.name());
        ApplicationXml applicationXml = (ApplicationXml) unmarshal(umApplicationXml, xmlContent);

        // Results: null when the import may proceed, "1" when an equal or newer version is already
        // installed, "2 <parent>" for a missing parent, "3 <modules>" for missing modules and "4
        // <apps>" for missing required applications. The checks run in that order and the first
        // failure wins.
        if (StringUtils.isNotBlank(applicationXml.getParent())) {
            // The parent is looked up by its path and the exact parent version recorded in the
            // XML, so a parent installed in another version also yields "2".
            ApplicationBean parent = (ApplicationBean) applicationService.findByPath(applicationXml.getParent(), applicationXml.getParentVer()).orElse(null);
            if (parent == null) {
                return "2 " + applicationXml.getParent();
            }
            // Any sibling with the same name blocks the import unless versionCompare returns
            // exactly 1, that is, unless the incoming version is strictly higher. Incoming 1.0
            // against installed 1.0 gives 0 and "1"; incoming 1.1 against 1.0 gives 1 and
            // continues. force skips this check.
            if (!force && applicationService.find(parent).stream()
                    .anyMatch(a -> a.getName().equals(applicationXml.getName())
                            && VersionUtils.versionCompare(applicationXml.getVer(), a.getVer()) != 1)) {
                return "1";
            }
        } else if (!force && applicationService.findRootByName(applicationXml.getName())
                .filter(a -> VersionUtils.versionCompare(applicationXml.getVer(), a.getVer()) != 1)
                .isPresent()) {
            return "1";
        }

        // Required applications are tested before required modules, so an archive lacking both
        // reports only the applications.
        if (CollectionUtils.isNotEmpty(applicationXml.getRequiredApps())) {
            // Entries have the form "path , version", the separator that the export writes, and
            // the version part is optional. "A , 2.0" splits into ["A", "2.0"] and is looked up by
            // path A and version 2.0; every entry with no match is collected, giving "4 A".
            String reqApps = applicationXml.getRequiredApps().stream()
                    .map(s -> s.split(" , "))
                    .filter(arr -> applicationService.findByPath(arr[0].trim(), arr.length > 1 ? arr[1].trim() : null).isEmpty())
                    .map(arr -> arr[0].trim())
                    .collect(Collectors.joining(","));
            if (StringUtils.isNotBlank(reqApps)) {
                return "4 " + reqApps;
            }
        }
        if (CollectionUtils.isNotEmpty(applicationXml.getRequiredModules())) {
            // A module counts as missing when it is not installed at all, or when a version is
            // listed, force is off and the installed version ranks below it; an entry without a
            // version is satisfied by any installed version.
            String reqModules = applicationXml.getRequiredModules().stream().map(s -> s.split(" , "))
                    .filter(arr -> moduleDefinitionService.findOne(arr[0].trim())
                            .filter(md -> arr.length == 1 || force || VersionUtils.versionCompare(md.getVer(), arr[1].trim()) >= 0).isEmpty())
                    .map(arr -> arr[0].trim()).collect(Collectors.joining(","));
            if (StringUtils.isNotBlank(reqModules)) {
                // When anything is missing, the bundled .smcm files are loaded and the same test
                // is repeated; only modules still missing after loading are reported as "3".
                try (FileObject mainFile = VFS.getManager().resolveFile("zip:" + file.toURI())) {
                    loadModules(mainFile, force);
                }
                reqModules = applicationXml.getRequiredModules().stream().map(s -> s.split(" , "))
                        .filter(arr -> moduleDefinitionService.findOne(arr[0].trim())
                                .filter(md -> arr.length == 1 || force || VersionUtils.versionCompare(md.getVer(), arr[1].trim()) >= 0).isEmpty())
                        .map(arr -> arr[0].trim()).collect(Collectors.joining(","));
                if (StringUtils.isNotBlank(reqModules)) {
                    return "3 " + reqModules;
                }
            }
        } else {
            // Without a required-modules list, the configurations of the descriptor's container
            // tree are checked instead, with the same load-then-recheck sequence.
            String errors = checkModuleMain(applicationXml.getContainer(), null, force);
            if (StringUtils.isNotBlank(errors)) {
                if (!CollectionUtils.isEmpty(applicationXml.getRequiredModules())) {
                    return "3 " + errors;
                }
                try (FileObject mainFile = VFS.getManager().resolveFile("zip:" + file.toURI())) {
                    loadModules(mainFile, force);
                }
                errors = checkModuleMain(applicationXml.getContainer(), null, force);
                if (StringUtils.isNotBlank(errors)) {
                    return "3 " + errors;
                }
            }
        }
        logger.debug("stop checkForImport");
        return null;
    }

    // Each top-level folder of the archive holds one configuration's work directory; folder names
    // are resolved to configurations relative to container.
    private void loadWorkDirectories(IContainerBean container, FileObject mainFile) throws FileSystemException {
        Arrays.stream(mainFile.getChildren())
                .filter(fo -> {
                    try {
                        return fo.isFolder();
                    } catch (FileSystemException e) {
                        throw new MainException("error", e);
                    }
                })
                .forEach(fo -> {
                    IModuleConfigurationBean moduleConfiguration = null;
                    try {
                        // The folder name carries "__" in place of "::", so it is turned back into
                        // a path before lookup; "a__b" becomes "a::b".
                        String baseName = fo.getName().getBaseName().replace("__", "::");
                        moduleConfiguration = (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(baseName, container)
                                .orElse(null);
                    } catch (Exception e) {
                    }
                    // A lookup that throws or finds nothing leaves the configuration null, so that
                    // folder is skipped instead of aborting the import.
                    if (moduleConfiguration == null) {
                        return;
                    }
                    try {
                        // The folder's contents are extracted into the configuration's work
                        // directory on disk; an IOException aborts the walk as MainException.
                        new FileToolImpl(fo).extractTo(new File(processor.getModuleConfigurationService().getWorkDirectory(moduleConfiguration)));
                    } catch (IOException e) {
                        throw new MainException("error", e);
                    }
                });
    }

    // Loads every module package bundled at the archive root; loadModules runs before any
    // container is built, in both import paths and in checkForImport.
    private void loadModules(FileObject mainFile, boolean force) throws FileSystemException {
        Arrays.stream(mainFile.getChildren())
                .filter(fo -> {
                    try {
                        // Only plain files whose extension is smcm in any letter case and whose
                        // parent is the archive root qualify; packages in subfolders are ignored.
                        return fo.isFile() && "smcm".equalsIgnoreCase(fo.getName().getExtension()) && Objects.equals(fo.getName().getParent(), fo.getName().getRoot());
                    } catch (FileSystemException e) {
                        throw new MainException("error", e);
                    }
                })
                .forEach(fo -> {
                    File tempFile = null;
                    try {
                        // moduleDefinitionService.load takes a File, so the entry is copied to a
                        // temp file first; the finally block deletes it whether loading succeeds
                        // or throws. A null result aborts with MainException naming the entry.
                        tempFile = File.createTempFile("smcm", ".smcm");
                        FileUtils.writeToFile(tempFile, fo.getContent().getInputStream());
                        IModuleDefinitionBean load = moduleDefinitionService.load(fo.getName().getBaseName(), tempFile, force);
                        if (load == null) {
                            throw new MainException(String.format("module %s not load", fo.getName().getBaseName()));
                        }
                    } catch (IOException e) {
                        throw new MainException("error", e);
                    } finally {
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                    }
                });
    }

    private ApplicationBean importApplication(ApplicationXml applicationXml, FileObject mainFile, boolean force, String newName) throws FileSystemException {
        // newName replaces both the application name and the main container name. Otherwise the
        // container takes the XML container's name, or the application name when the XML has no
        // container.
        String appName = newName != null ? newName : applicationXml.getName();
        String mainContainerName = newName != null ? newName : applicationXml.getContainer() != null ? applicationXml.getContainer().getName() : appName;
        logger.info("installing application {} in container {}", appName, mainContainerName);

        // Modules are loaded before any lookup, with force passed through to
        // moduleDefinitionService.load.
        loadModules(mainFile, force);

        ApplicationBean application = null;
        ApplicationBean parent = null;
        if (StringUtils.isNotBlank(applicationXml.getParent())) {
            // The parent version is enforced only without force; with force any installed parent
            // at that path is accepted. A missing parent aborts with NotFindException.
            parent = (ApplicationBean) applicationService.findByPath(applicationXml.getParent(), !force ? applicationXml.getParentVer() : null)
                    .orElseThrow(() -> new NotFindException(String.format("Application %s", applicationXml.getParent())));
        }

        IContainerBean containerTmp;
        // Root application: an existing root application with the same name is updated inside its
        // current container; otherwise a new root container is created under a free variant of the
        // normalized name.
        if (parent == null) {
            application = (ApplicationBean) applicationService.findRootByName(appName).orElse(null);
            if (application == null) {
                containerTmp = processor.getContainerService().create(null, CommonStrings.genFirstFreeName(processor.getContainerService().find(null).stream().map(IContainerBean::getName).collect(Collectors.toList()), CommonStrings.normalize(mainContainerName)), true);
            } else {
                containerTmp = (IContainerBean) processor.getContainerService().findOne(application.getContainerId()).orElseThrow(() -> new NotFindException("Container"));
            }
        } else {
            // Child application: an existing child of the parent with the same name keeps its
            // container; otherwise a container chain is resolved or created under the parent's
            // container.
            application = applicationService.find(parent).stream()
                    .filter(a -> StringUtils.equals(a.getName(), appName))
                    .findAny()
                    .orElse(null);
            if (application == null) {
                containerTmp = processor.getContainerService().findOne(parent.getContainerId()).orElseThrow(() -> new NotFindException("Container"));
                if (!applicationXml.getPath().isBlank()) {
                    // The last element of the XML path is replaced with the main container name,
                    // and each element is looked up by exact name under the previous container and
                    // created when absent. Elements [x, y, app] become [x, y, main]: x is found, y
                    // is created under x, main under y, and main becomes the container.
                    LinkedList<String> pathLst = new LinkedList<>(NameUtils.getPath(applicationXml.getPath()));
                    pathLst.pollLast();
                    pathLst.add(mainContainerName);

                    for (String containerName : pathLst) {
                        IContainerBean containerParent = containerTmp;
                        containerTmp = (IContainerBean) processor.getContainerService().find(containerTmp).stream()
                                .filter(c -> c.getName().equals(containerName))
                                .findAny()
                                .orElseGet(() -> processor.getContainerService().create(
                                        containerParent,
                                        CommonStrings.genFirstFreeName(processor.getContainerService().find(containerParent).stream().map(IContainerBean::getName).collect(Collectors.toList()), containerName),
                                        true));
                    }
                }
            } else {
                containerTmp = (IContainerBean) processor.getContainerService().findOne(application.getContainerId()).orElseThrow(() -> new NotFindException("Container"));
            }
        }
        // An effectively final copy of the resolved container, needed by the lambdas below.
        IContainerBean container = containerTmp;

        // Recorded before creation, so the shape step and applicationService.install can tell a
        // fresh install from an update of an existing application.
        boolean isExist = application != null;
        if (application == null) {
            application = applicationService.create(container, parent, appName, applicationXml.getVer(), applicationXml.getOs(), applicationXml.getArch(), applicationXml.getAuthor(), applicationXml.getContacts(), applicationXml.getHomePage(), applicationXml.getCategories(), applicationXml.getDate(), applicationXml.getThreadSafe(), applicationXml.getAutoStartUp(), null, null, null, null, null, applicationXml.getEnable(), applicationXml.getIcon());
        } else {
            // Updates go through a copy from getCopyForChange; the application is also moved to
            // the container and parent resolved above, while its name stays unchanged.
            ApplicationBean applicationCopy = application.getCopyForChange();
            applicationCopy.setContainerId(container.getId());
            applicationCopy.setParentId(parent != null ? parent.getId() : null);
            applicationCopy.setVer(applicationXml.getVer());
            applicationCopy.setOs(applicationXml.getOs());
            applicationCopy.setArch(applicationXml.getArch());
            applicationCopy.setAuthor(applicationXml.getAuthor());
            applicationCopy.setContacts(applicationXml.getContacts());
            applicationCopy.setHomePage(applicationXml.getHomePage());
            applicationCopy.setCategories(applicationXml.getCategories());
            applicationCopy.setDate(applicationXml.getDate());
            applicationCopy.setThreadSafe(applicationXml.getThreadSafe());
            applicationCopy.setAutoStartUp(applicationXml.getAutoStartUp());
            applicationCopy.setEnable(applicationXml.getEnable());
            applicationCopy.setIcon(applicationXml.getIcon());
            application = applicationService.update(applicationCopy);
        }
        // The application shape is placed only on a fresh install, so an update keeps the existing
        // diagram; no existing shapes are passed, so a new shape is created and the two empty maps
        // are discarded.
        if (!isExist && applicationXml.getShape() != null) {
            applicationXml.getShape().setUserObject(application);
            createOrUpdateShapeBean(container, applicationXml.getShape(), null, new HashMap<>(), new HashMap<>());
        }

        // Transient paths are the legacy transient list plus the full-format entries flagged as
        // both setting and transient. createContainer uses them to keep the stored values of
        // existing settings and variables instead of overwriting them with the XML values.
        List<String> transientSettings = new LinkedList<>(applicationXml.getTransientSettings());
        applicationXml.getSettingsFull().stream().filter(s -> s.getSetting() && s.getTransients()).forEach(s -> transientSettings.add(s.getPath()));
        // The container content is built before the lifecycle lists, change elements and settings
        // below, because all of those resolve paths to contexts and settings created here.
        importContainer(application, container, applicationXml.getContainer(), transientSettings, force);

        // This copy collects the lifecycle lists, change-element links and messages, and is stored
        // once further down.
        ApplicationBean applicationCopy = application.getCopyForChange();
        // Each lifecycle list keeps the order of the XML names; names that resolve to no context
        // relative to the container are dropped silently. The next four lists follow the same
        // rule.
        applicationCopy.setExecutionContextsForPostInstall(applicationXml.getExecutionContextsForPostInstall().stream()
                .map(name -> (IExecutionContextBean) processor.getExecutionContextService().findByPath(name, container).orElse(null))
                .filter(Objects::nonNull)
                .map(IExecutionContextBean::getId)
                .collect(Collectors.toList()));
        applicationCopy.setExecutionContextsForStart(applicationXml.getExecutionContextsForStart().stream()
                .map(name -> (IExecutionContextBean) processor.getExecutionContextService().findByPath(name, container).orElse(null))
                .filter(Objects::nonNull)
                .map(IExecutionContextBean::getId)
                .collect(Collectors.toList()));
        applicationCopy.setExecutionContextsForPreStop(applicationXml.getExecutionContextsForPreStop().stream()
                .map(name -> (IExecutionContextBean) processor.getExecutionContextService().findByPath(name, container).orElse(null))
                .filter(Objects::nonNull)
                .map(IExecutionContextBean::getId)
                .collect(Collectors.toList()));
        applicationCopy.setExecutionContextsForPreRemove(applicationXml.getExecutionContextsForPreRemove().stream()
                .map(name -> (IExecutionContextBean) processor.getExecutionContextService().findByPath(name, container).orElse(null))
                .filter(Objects::nonNull)
                .map(IExecutionContextBean::getId)
                .collect(Collectors.toList()));
        applicationCopy.setExecutionContextsSystem(applicationXml.getExecutionContextsSystem().stream()
                .map(name -> (IExecutionContextBean) processor.getExecutionContextService().findByPath(name, container).orElse(null))
                .filter(Objects::nonNull)
                .map(IExecutionContextBean::getId)
                .collect(Collectors.toList()));

        // Reconciles stored change elements against the XML list. The matcher pairs an XML element
        // with the stored element at the same list index, so entries are matched by position, not
        // by content.
        BeanUtil.updateCollection(
                applicationChangeElementsService.find(application),
                applicationXml.getChangeElements(),
                (l, o1) -> {
                    int id = applicationXml.getChangeElements().indexOf(o1);
                    return Optional.ofNullable(l.size() > id ? l.get(id).getCopyForChange() : null);
                },
                (bean1, o1) -> {
                    // Target path and value are resolved to ids first. If target, position or
                    // value differs from what is stored, the old change is uninstalled before the
                    // fields are overwritten, so its effect does not stay applied under the new
                    // definition.
                    Map.Entry<Long, String> targetAndValue = getTargetAndValue(o1, container);
                    if (!Objects.equals(bean1.getTargetId(), targetAndValue.getKey())
                            || !Objects.equals(bean1.getPosition(), o1.getPosition())
                            || !Objects.equals(bean1.getValue(), targetAndValue.getValue())) {
                        applicationService.uninstallChangeElement(applicationCopy, bean1);
                    }
                    bean1.setType(o1.getType());
                    bean1.setAction(o1.getAction());
                    bean1.setTargetId(targetAndValue.getKey());
                    bean1.setPosition(o1.getPosition());
                    bean1.setValue(targetAndValue.getValue());
                    return applicationChangeElementsService.update(bean1);
                },
                o1 -> {
                    // An XML element without a stored counterpart at its index is created with the
                    // resolved target id and value.
                    Map.Entry<Long, String> targetAndValue = getTargetAndValue(o1, container);
                    return applicationChangeElementsService.create(applicationCopy, o1.getType(), o1.getAction(), targetAndValue.getKey(), o1.getPosition(), targetAndValue.getValue());
                },
                bean1 -> {
                    // Stored elements beyond the XML list are removed and their effect
                    // uninstalled.
                    applicationChangeElementsService.remove(bean1);
                    applicationService.uninstallChangeElement(applicationCopy, bean1);
                }
        );

        // A mutable copy, because the legacy branch adds and replaces entries in it while walking
        // the XML lists.
        List<ApplicationSettingBean> applicationSettingBeans = new ArrayList<>(applicationSettingsService.find(application));
        // Effectively final alias of the application for use inside the lambdas.
        ApplicationBean applicationBean = application;
        // The full-format settings list is used only when both legacy lists, settings and
        // transient settings, are empty; if either has entries, the legacy branch below runs
        // instead.
        if (!CollectionUtils.isNotEmpty(applicationXml.getSettings()) && !CollectionUtils.isNotEmpty(applicationXml.getTransientSettings())) {
            List<ApplicationSettingBean> applicationSettingBeansLstResult = BeanUtil.updateCollection(
                    applicationSettingBeans,
                    applicationXml.getSettingsFull(),
                    (l, o1) -> l.stream().filter(bean1 -> Objects.equals(bean1.getName(), o1.getName())).findFirst(),
                    (bean1, o1) -> {
                        // The path is resolved to the id field of the entry's type; a path that
                        // does not resolve in the container leaves that field null.
                        switch (o1.getType()) {
                            case SETTING: {
                                bean1.setSettingId(processor.getModuleConfigurationSettingService().findByPath(o1.getPath(), container).map(IModuleConfigurationSettingBean::getId).orElse(null));
                                break;
                            }
                            case VARIABLE: {
                                bean1.setVariableId(processor.getModuleConfigurationVariableService().findByPath(o1.getPath(), container).map(IModuleConfigurationVariableBean::getId).orElse(null));
                                break;
                            }
                            case WORK_DIRECTORY: {
                                bean1.setConfigurationId(processor.getModuleConfigurationService().findByPath(o1.getPath(), container).map(IIdGet::getId).orElse(null));
                                break;
                            }
                        }
                        // The updater returns null when the entry links to no setting, variable or
                        // configuration directory.
                        if (bean1.getSettingId() == null && bean1.getVariableId() == null && bean1.getConfigurationId() == null) {
                            return null;
                        }
                        bean1.setName(o1.getName());
                        bean1.setType(o1.getType());
                        bean1.setVisible(o1.getVisible());
                        bean1.setTransients(o1.getTransients());
                        // The context used for execution is resolved by path; it becomes null when
                        // the XML names none or the path does not resolve.
                        bean1.setEcForExecId(o1.getEcForExec() != null
                                ? processor.getExecutionContextService().findByPath(o1.getEcForExec(), container).map(IExecutionContextBean::getId).orElse(null)
                                : null
                        );
                        return applicationSettingsService.update(bean1);
                    },
                    o1 -> {
                        IModuleConfigurationSettingBean moduleConfigurationSettingBean = null;
                        IModuleConfigurationVariableBean moduleConfigurationVariableBean = null;
                        IModuleConfigurationBean moduleConfigurationBean = null;
                        switch (o1.getType()) {
                            case SETTING: {
                                moduleConfigurationSettingBean = (IModuleConfigurationSettingBean) processor.getModuleConfigurationSettingService().findByPath(o1.getPath(), container).orElse(null);
                                break;
                            }
                            case VARIABLE: {
                                moduleConfigurationVariableBean = (IModuleConfigurationVariableBean) processor.getModuleConfigurationVariableService().findByPath(o1.getPath(), container).orElse(null);
                                break;
                            }
                            case WORK_DIRECTORY: {
                                moduleConfigurationBean = (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(o1.getPath(), container).orElse(null);
                                break;
                            }
                        }
                        if (moduleConfigurationSettingBean == null && moduleConfigurationVariableBean == null && moduleConfigurationBean == null) {
                            return null;
                        }
                        return applicationSettingsService.create(
                                applicationBean,
                                o1.getName(),
                                o1.getType(),
                                moduleConfigurationSettingBean != null ? moduleConfigurationSettingServiceLocal.findOneDAO(moduleConfigurationSettingBean.getId()).orElse(null) : null,
                                moduleConfigurationVariableBean != null ? moduleConfigurationVariableServiceLocal.findOneDAO(moduleConfigurationVariableBean.getId()).orElse(null) : null,
                                moduleConfigurationBean != null ? moduleConfigurationServiceLocal.findOneDAO(moduleConfigurationBean.getId()).orElse(null) : null,
                                o1.getTransients(),
                                o1.getVisible(),
                                o1.getEcForExec() != null ? processor.getExecutionContextService().findByPath(o1.getEcForExec(), container).flatMap(ec -> executionContextServiceLocal.findOneDAO(ec.getId())).orElse(null) : null,
                                false
                        );
                    },
                    applicationSettingsService::remove);

            // After reconciliation each resulting entry gets its description from the XML entry
            // with the same name, stored as messages under a key built from the entry.
            applicationSettingBeansLstResult.forEach(as -> {
                String key = CommonStrings.constructMessageKeyForApplicationSettingDescription(as);
                applicationXml.getSettingsFull().stream().filter(s -> Objects.equals(s.getName(), as.getName())).map(ApplicationSettingXml::getDescription)
                        .findFirst().ifPresent(map -> {
                    // A setting-linked entry whose XML description map is empty keeps its stored
                    // description.
                    if (as.getSettingId() != null && map.isEmpty()) {
                        return;
                    }
                    ApplicationSettingBean copyForChange = as.getCopyForChange();
                    copyForChange.setDescription(
                            BeanUtil.updateMessages(
                                    messageService,
                                    key,
                                    as.getDescription().stream().map(messageService::findOne).flatMap(Optional::stream).collect(Collectors.toList()),
                                    map
                            ).stream().map(MessageBean::getId).collect(Collectors.toList())
                    );
                    applicationSettingsService.update(copyForChange);
                });
            });
        } else {
            // Legacy settings: for each path resolving to a configuration setting, an application
            // setting is created unless one already links to it. Its name is the setting id
            // followed by the setting name, so id 12 and name "port" give "12port"; it is created
            // visible and not transient.
            applicationXml.getSettings().stream()
                    .flatMap(name -> processor.getModuleConfigurationSettingService().findByPath(name, container).stream())
                    .forEach(s -> applicationSettingBeans.stream()
                            .filter(s2 -> Objects.equals(s2.getSettingId(), s.getId()))
                            .findFirst()
                            .ifPresentOrElse(
                                    s2 -> {
                                    }, () -> moduleConfigurationSettingServiceLocal.findOneDAO(s.getId()).ifPresent(settingEntity -> {
                                        ApplicationSettingBean applicationSettingBean = applicationSettingsService.create(applicationBean, s.getId() + s.getName(), null, settingEntity, null, null, false, true, null, true);
                                        applicationSettingBeans.add(applicationSettingBean);
                                    })
                            ));
            // Legacy transient settings: an existing link is switched to transient and its stored
            // bean replaces the old one in the working list; otherwise a new transient link is
            // created.
            applicationXml.getTransientSettings().stream()
                    .flatMap(name -> processor.getModuleConfigurationSettingService().findByPath(name, container).stream())
                    .forEach(s -> applicationSettingBeans.stream()
                            .filter(s2 -> Objects.equals(s2.getSettingId(), s.getId()))
                            .findFirst()
                            .ifPresentOrElse(
                                    s2 -> {
                                        if (!s2.getTransients()) {
                                            ApplicationSettingBean applicationSettingBean = s2.getCopyForChange();
                                            applicationSettingBean.setTransients(true);
                                            applicationSettingBean = applicationSettingsService.update(applicationSettingBean);
                                            applicationSettingBeans.remove(s2);
                                            applicationSettingBeans.add(applicationSettingBean);
                                        }
                                    }, () -> {
                                        ApplicationSettingBean applicationSettingBean = applicationSettingsService.create(applicationBean, s.getId() + s.getName(), null, moduleConfigurationSettingServiceLocal.findOneDAO(s.getId()).orElse(null), null, null, true, true, null, false);
                                        applicationSettingBeans.add(applicationSettingBean);
                                    }
                            ));
        }

        applicationCopy.setCopyrightAndLicense(BeanUtil.updateMessages(
                messageService,
                CommonStrings.constructMessageKeyForApplicationCopyrightAndLicense(applicationCopy),
                applicationCopy.getCopyrightAndLicense().stream().flatMap(id -> messageService.findOne(id).stream()).collect(Collectors.toList()),
                applicationXml.getCopyrightAndLicense()
        ).stream().map(MessageBean::getId).collect(Collectors.toList()));
        applicationCopy.setDescription(BeanUtil.updateMessages(
                messageService,
                CommonStrings.constructMessageKeyForApplicationDescription(applicationCopy),
                applicationCopy.getDescription().stream().flatMap(id -> messageService.findOne(id).stream()).collect(Collectors.toList()),
                applicationXml.getDescription()
        ).stream().map(MessageBean::getId).collect(Collectors.toList()));
        // All changes collected on applicationCopy are stored in this one update, before
        // installation.
        application = applicationService.update(applicationCopy);

        // Installation runs after all data is stored and is told whether this was an update of an
        // existing application.
        applicationService.install(application, isExist);

        try {
            // Work directories are extracted after installation, into the configurations resolved
            // by path inside the application's container.
            loadWorkDirectories(container, mainFile);
        } catch (FileSystemException e) {
            throw new MainException("error", e);
        }

        // The container is given the raw newName, which can differ from the normalized free name
        // it was created with.
        if (newName != null) {
            IContainerBean containerTmp2 = container.getCopyForChange();
            containerTmp2.setName(newName);
            containerTmp2 = processor.getContainerService().update(containerTmp2);
        }

        // The scheduler is synced last, after every change of this import has been stored.
        myScheduler.sync();
        logger.info("application {} installed succesfull", application != null ? application.getName() : "");
        return application;
    }

    // Turns an XML change element into a stored target id and value. Every target is looked up
    // first by global path (container null) and then relative to container; a miss in both aborts
    // with NotFindException. The target id stays 0 for types without a case here.
    private Map.Entry<Long, String> getTargetAndValue(ApplicationChangeElementXml x, IContainerBean container) {
        long targetPathId = 0;
        String value = x.getValue();
        switch (x.getType()) {
            // For INSERT the value is a configuration path and is replaced by that configuration's
            // id as a string; for other actions the value is kept.
            case MANAGED_CONFIGURATIONS -> {
                IExecutionContextBean target = (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(x.getTargetPath(), null).orElseGet(() ->
                        (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(x.getTargetPath(), container).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", x.getTargetPath())))
                );
                targetPathId = target.getId();
                if (ChangeElementAction.INSERT.equals(x.getAction())) {
                    String path = value;
                    value = (processor.getModuleConfigurationService().findByPath(path, null).orElseGet(() ->
                            (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(path, container).orElseThrow(() -> new NotFindException(String.format("ModuleConfiguration %s", path)))
                    )).getId().toString();
                } else if (ChangeElementAction.DELETE.equals(x.getAction())) {
                    // For DELETE the id at the element's position in the target's managed list is
                    // kept when its global path equals the XML value. Otherwise the value is
                    // resolved as a path instead, and the chosen id becomes the stored value.
                    Long valueElement = ValueUtils.getElement(target.getManagedConfigurationList(), x.getPosition());
                    if (valueElement == null || (value != null && !value.equals(processor.getModuleConfigurationService().genPath(processor.getModuleConfigurationService().findOne(valueElement).get(), null)))) {
                        String path = value;
                        valueElement = processor.getModuleConfigurationService().findByPath(path, null).orElseGet(() ->
                                (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(path, container).orElseThrow(() -> new NotFindException(String.format("ModuleConfiguration %s", path)))
                        ).getId();
                    }
                    value = valueElement.toString();
                }
            }
            case MANAGED_EXECUTION_CONTEXTS -> {
                IExecutionContextBean target = (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(x.getTargetPath(), null).orElseGet(() ->
                        (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(x.getTargetPath(), container).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", x.getTargetPath())))
                );
                targetPathId = target.getId();
                if (ChangeElementAction.INSERT.equals(x.getAction())) {
                    String path = value;
                    value = (processor.getExecutionContextService().findByPath(path, null).orElseGet(() ->
                            (IExecutionContextBean) processor.getExecutionContextService().findByPath(path, container).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", path)))
                    )).getId().toString();
                } else if (ChangeElementAction.DELETE.equals(x.getAction())) {
                    Long valueElement = ValueUtils.getElement(target.getExecutionContextList(), x.getPosition());
                    // The same rule for contexts, except the stored context's path only has to be
                    // a prefix of the value; when the id no longer resolves to a context, the id
                    // string itself is compared.
                    if (valueElement == null || (value != null && !value.startsWith(processor.getExecutionContextService().findOne(valueElement).map(ec -> processor.getExecutionContextService().genPath(ec, null, false)).orElse(valueElement.toString())))) {
                        String path = value;
                        valueElement = processor.getExecutionContextService().findByPath(path, null).orElseGet(() ->
                                (IExecutionContextBean) processor.getExecutionContextService().findByPath(path, container).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", path)))
                        ).getId();
                    }
                    value = valueElement.toString();
                }
            }
            case SOURCES -> {
                IExecutionContextBean target = (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(x.getTargetPath(), null).orElseGet(() ->
                        (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(x.getTargetPath(), container).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", x.getTargetPath())))
                );
                targetPathId = target.getId();
                // execution context sources are stored with the "EC=" prefix, configurations as a plain id
                if (NameUtils.isCorrectName(value)) {
                    String path = value;
                    value = "EC=" + (processor.getExecutionContextService().findByPath(path, null).orElseGet(() ->
                            (IExecutionContextBean) processor.getExecutionContextService().findByPath(path, container).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", path)))
                    )).getId().toString();
                } else {
                    String path = value;
                    value = (processor.getModuleConfigurationService().findByPath(path, null).orElseGet(() ->
                            (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(path, container).orElseThrow(() -> new NotFindException(String.format("ModuleConfiguration %s", path)))
                    )).getId().toString();
                }
            }
            // For source values, settings, files and file downloaders only the target is resolved;
            // the XML value is stored unchanged.
            case SOURCE_VALUE -> {
                IContextSourceBean target = (IContextSourceBean) processor.getContextSourceService().findByPath(x.getTargetPath(), null).orElseGet(() ->
                        (IContextSourceBean) processor.getContextSourceService().findByPath(x.getTargetPath(), container).orElseThrow(() -> new NotFindException(String.format("ContextSource %s", x.getTargetPath())))
                );
                targetPathId = target.getId();
            }
            case SETTINGS -> {
                IModuleConfigurationSettingBean target = (IModuleConfigurationSettingBean) processor.getModuleConfigurationSettingService().findByPath(x.getTargetPath(), null).orElseGet(() ->
                        (IModuleConfigurationSettingBean) processor.getModuleConfigurationSettingService().findByPath(x.getTargetPath(), container).orElseThrow(() -> new NotFindException(String.format("ModuleConfigurationSetting %s", x.getTargetPath())))
                );
                targetPathId = target.getId();
            }
            case FILE -> {
                IModuleConfigurationBean target = (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(x.getTargetPath(), null).orElseGet(() ->
                        (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(x.getTargetPath(), container).orElseThrow(() -> new NotFindException(String.format("ModuleConfiguration %s", x.getTargetPath())))
                );
                targetPathId = target.getId();
            }
            case SOURCE_CALLER -> {
                IExecutionContextBean target = (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(x.getTargetPath(), null).orElseGet(() ->
                        (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(x.getTargetPath(), container).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", x.getTargetPath())))
                );
                targetPathId = target.getId();
                // For a caller source the value is always stored empty, whatever the XML holds.
                value = "";
            }
            case FILE_DOWNLOADER -> {
                IModuleConfigurationBean target = (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(x.getTargetPath(), null).orElseGet(() ->
                        (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(x.getTargetPath(), container).orElseThrow(() -> new NotFindException(String.format("ModuleConfiguration %s", x.getTargetPath())))
                );
                targetPathId = target.getId();
            }
        }
        // The entry pairs the resolved target id with the value to store.
        return new AbstractMap.SimpleEntry<>(targetPathId, value);
    }

    private void createContainer(ApplicationBean application, IContainerBean rootContainer, IContainerBean container, ContainerXml containerXml, Map<IModuleConfigurationBean, List<ExecutionContextXml>> moduleConfigurationXmlListHashMap, Map<String, Map<IModuleConfigurationBean, List<IExecutionContextBean>>> configTree, List<String> transientSettings) {
        // Null container or XML aborts with ArgumentException before anything is created.
        if (container == null || containerXml == null) {
            throw new ArgumentException("empty args");
        }
        // newShape collects every shape created or updated in this container, keyed by name.
        // shapeParents maps a shape to its explicit parent name, or to null when its parent is to
        // be inferred from geometry.
        Map<String, ShapeBean> newShape = new HashMap<>();
        Map<ShapeBean, String> shapeParents = new HashMap<>();
        // The key is the container's path relative to the import root; putIfAbsent keeps the
        // existing map if the same container is visited again.
        final String configTreeKey = processor.getContainerService().genPath(container, rootContainer);
        configTree.putIfAbsent(configTreeKey, new HashMap<>());
        Map<IModuleConfigurationBean, List<IExecutionContextBean>> containerConfigs = configTree.get(configTreeKey);
        // Existing shapes are read once here, so matching compares XML shapes against the diagram
        // as it was before this container's import.
        List<ShapeBean> shapes = new ArrayList<>(shapeService.find(container));
        // Child containers are processed depth-first before this container's configurations. A
        // child is matched by exact name or created with its XML name and enable flag, and is
        // fully built before its shape is placed.
        containerXml.getChilds().forEach(c -> {
            List<IContainerBean> childs = processor.getContainerService().find(container);
            IContainerBean child = childs.stream().filter(c2 -> c2.getName().equals(c.getName())).findAny().orElse(null);
            if (child == null) {
                child = (processor.getContainerService().create(container, c.getName(), c.getEnable()));
            }
            createContainer(application, rootContainer, child, c, moduleConfigurationXmlListHashMap, configTree, transientSettings);
            if (c.getShape() != null) {
                c.getShape().setUserObject(child);
                // A child container's shape belongs to this parent container's diagram, so it is
                // matched and created with this container.
                createOrUpdateShapeBean(container, c.getShape(), shapes, newShape, shapeParents);
            }
        });
        List<IModuleConfigurationBean> moduleConfigurations = processor.getModuleConfigurationService().find(container);
        containerXml.getConfigurations().stream().forEach(c -> {
            // Existing configurations are matched by name; isExist later decides whether transient
            // settings keep their stored values.
            IModuleConfigurationBean moduleConfiguration = moduleConfigurations.stream().filter(cOld -> cOld.getName().equals(c.getName())).findAny().orElse(null);
            boolean isExist = moduleConfiguration != null;
            if (moduleConfiguration == null) {
                // A new configuration requires its module definition to be installed, otherwise
                // NotFindException aborts the import; the thread buffer size falls back to the
                // buffer size when the XML omits it.
                moduleConfiguration = processor.getModuleConfigurationService().create(container, application,
                        moduleDefinitionService.findOne(c.getModuleDefinition()).orElseThrow(() -> new NotFindException(c.getModuleDefinition() + "ModuleDefinition")),
                        c.getName(),
                        c.getDescription(),
                        c.getDataSavePeriod(),
                        c.getBufferSize(),
                        c.getThreadBufferSize() != null ? c.getThreadBufferSize() : c.getBufferSize(),
                        c.getGenerateSystemData(),
                        c.getLoggerType(),
                        c.getLogErrors(),
                        c.getEnable(), false);
            } else {
                // An existing configuration is updated from the XML through a copy and re-attached
                // to the importing application.
                IModuleConfigurationBean moduleConfigurationCopy = moduleConfiguration.getCopyForChange();
                moduleConfigurationCopy.setApplicationId(application.getId());
                moduleConfigurationCopy.setModuleName(c.getModuleDefinition());
                moduleConfigurationCopy.setDescription(c.getDescription());
                moduleConfigurationCopy.setDataSavePeriod(c.getDataSavePeriod());
                moduleConfigurationCopy.setBufferSize(c.getBufferSize());
                moduleConfigurationCopy.setThreadBufferSize(c.getThreadBufferSize() != null ? c.getThreadBufferSize() : c.getBufferSize());
                moduleConfigurationCopy.setGenerateSystemData(c.getGenerateSystemData());
                moduleConfigurationCopy.setLoggerType(c.getLoggerType());
                moduleConfigurationCopy.setLogErrors(c.getLogErrors());
                moduleConfigurationCopy.setEnable(c.getEnable());
                moduleConfiguration = processor.getModuleConfigurationService().update(moduleConfigurationCopy);
            }
            // Settings are applied as a name-to-value map. On a new configuration, or with no
            // transient paths, every XML setting is kept; otherwise only settings whose existing
            // counterpart's path is not transient. Two XML settings with the same name make
            // Collectors.toMap throw IllegalStateException.
            if (CollectionUtils.isNotEmpty(c.getSettings())) {
                IModuleConfigurationBean moduleConfigurationTmp = moduleConfiguration;
                processor.getModuleConfigurationSettingService().changeValues(
                        moduleConfiguration,
                        c.getSettings().stream()
                                .filter(s -> !isExist || CollectionUtils.isEmpty(transientSettings)
                                        || processor.getModuleConfigurationSettingService().findOne(moduleConfigurationTmp, s.getName())
                                        .filter(s2 -> !transientSettings.contains(processor.getModuleConfigurationSettingService().genPath(s2, rootContainer)))
                                        .isPresent())
                                .collect(Collectors.toMap(
                                        ModuleConfigurationSettingXml::getName,
                                        ModuleConfigurationSettingXml::getValue)
                                ),
                        false);
            }
            // Variables follow the same filter and are written with createOrChange.
            if (CollectionUtils.isNotEmpty(c.getVariables())) {
                IModuleConfigurationBean moduleConfigurationTmp = moduleConfiguration;
                processor.getModuleConfigurationVariableService().createOrChange(
                        moduleConfiguration,
                        c.getVariables().stream()
                                .filter(s -> !isExist || CollectionUtils.isEmpty(transientSettings)
                                        || processor.getModuleConfigurationVariableService().findOne(moduleConfigurationTmp, s.getName())
                                        .filter(s2 -> !transientSettings.contains(processor.getModuleConfigurationVariableService().genPath(s2, rootContainer)))
                                        .isPresent())
                                .collect(Collectors.toMap(
                                        ModuleConfigurationVariableXml::getName,
                                        ModuleConfigurationVariableXml::getValue)
                                )
                );
            }
            IModuleConfigurationBean configuration = moduleConfiguration;
            // XML contexts are matched by name to the configuration's stored contexts. New ones
            // get type "default" when the XML type is blank, and trigger types are mapped between
            // the two enums by name.
            List<IExecutionContextBean> executionContexts = moduleConfiguration != null ? processor.getExecutionContextService().find(moduleConfiguration) : null;
            List<IExecutionContextBean> executionContextListAll = new LinkedList<>();
            c.getExecutionContexts().stream()
                    .map(ec -> {
                        IExecutionContextBean executionContext = executionContexts != null ? executionContexts.stream().filter(ec2 -> ec2.getName().equals(ec.getName())).findAny().orElse(null) : null;
                        if (executionContext == null) {
                            executionContext = processor.getExecutionContextService().create(
                                    configuration,
                                    ec.getName(),
                                    StringUtils.isNotBlank(ec.getType()) ? ec.getType() : "default",
                                    null,
                                    null,
                                    null,
                                    ec.getMaxWorkInterval(),
                                    TriggerType.valueOf(ec.getTriggerType().name()),
                                    ec.getSystemTriggerInterval(),
                                    ec.getLoggerType(),
                                    ec.getEnable()
                            );
                        } else {
                            executionContext = executionContext.getCopyForChange();
                            executionContext.setType(ec.getType());
                            executionContext.setMaxWorkInterval(ec.getMaxWorkInterval());
                            executionContext.setTriggerType(TriggerType.valueOf(ec.getTriggerType().name()));
                            executionContext.setSystemTriggerInterval(ec.getSystemTriggerInterval());
                            executionContext.setEnable(ec.getEnable());
                            executionContext = processor.getExecutionContextService().update(executionContext, false);
                        }
                        // A null result from create or update aborts the import with
                        // MainException.
                        if (executionContext == null) {
                            throw new MainException("error");
                        }
                        return executionContext;
                    }).forEach(executionContextListAll::add);
            // The XML contexts are kept for the second pass, and the created beans are registered
            // under this container's path for in-memory lookup.
            moduleConfigurationXmlListHashMap.put(moduleConfiguration, c.getExecutionContexts());
            containerConfigs.put(moduleConfiguration, executionContextListAll);
            // A configuration shape is placed only when it has a type and either a single point or
            // both end points of a line.
            if (c.getShape() != null && c.getShape().getType() != null && ((c.getShape().getPointX() != null && c.getShape().getPointY() != null) || (c.getShape().getPoint1X() != null && c.getShape().getPoint1Y() != null && c.getShape().getPoint2X() != null && c.getShape().getPoint2Y() != null))) {
                c.getShape().setUserObject(moduleConfiguration);
                createOrUpdateShapeBean(container, c.getShape(), shapes, newShape, shapeParents);
            }
        });
        // Free shapes come after child and configuration shapes, so explicit parent names can
        // refer to shapes already registered in newShape.
        containerXml.getShapes().forEach(s -> createOrUpdateShapeBean(container, s, shapes, newShape, shapeParents));

        try {
            Map<Long, ShapeBean> shapeParentsNew = new HashMap<>();
            final Map<Long, ShapeBean> parentPoints = new HashMap<>();
            // An explicit parent is looked up by name among this container's new shapes; a null
            // entry means the parent is inferred from geometry.
            shapeParents.forEach((s, v) -> {
                ShapeBean parent = null;
                if (v != null) {
                    parent = newShape.get(v);
                } else {
                    // the smallest enclosing rectangle, rhombus or circle becomes the parent
                    parent = newShape.values().stream()
                            .filter(s2 ->
                                    !s2.equals(s) &&
                                            s2.getPoint().x < s.getPoint().x &&
                                            s2.getPoint().y < s.getPoint().y &&
                                            s2.getPoint().x + s2.getWidth() > s.getPoint().x + s.getWidth() &&
                                            s2.getPoint().y + s2.getHeight() > s.getPoint().y + s.getHeight() &&
                                            (s2 instanceof RectangleShapeBean || s2 instanceof RhombusShapeBean || s2 instanceof CircleShapeBean)
                            )
                            .min(Comparator.comparing(s2 -> s2.getWidth() * s2.getHeight()))
                            .orElse(null);
                    // Containment is strict on every side. A shape at (50,60) sized 10x10 fits
                    // inside a rectangle at (40,50) sized 30x30 (40<50, 50<60, 70>60, 80>70) and
                    // inside one at (0,0) sized 200x200; the first wins with area 900 against
                    // 40000.
                    if (parent != null) {
                        parentPoints.put(parent.getId(), parent);
                    }
                }
                // The parent link is stored through a copy; only shapes with an inferred parent
                // are queued to have their coordinates converted.
                if (parent != null) {
                    ShapeBean sc = s.getCopyForChange();
                    sc.setParentId(parent.getId());
                    sc = shapeService.update(sc);
                    if (v == null) {
                        shapeParentsNew.put(sc.getId(), sc);
                    }
                }
            });

            // Inferred children are moved into their parent's coordinates by taking the absolute
            // difference of the points: (50,60) inside a parent at (40,50) becomes (10,10). Lines
            // also convert their second point.
            shapeParentsNew.forEach((k, s) -> {
                ShapeBean parent = parentPoints.get(s.getParentId());
                if (parent == null) {
                    return;
                }
                ShapeBean sc = s.getCopyForChange();
                sc.setPoint(new Point(Math.abs(sc.getPoint().x - parent.getPoint().x), Math.abs(sc.getPoint().y - parent.getPoint().y)));
                if (s instanceof LineShapeBean) {
                    LineShapeBean scL = (LineShapeBean) sc;
                    scL.setPoint2(new Point(Math.abs(scL.getPoint2().x - parent.getPoint().x), Math.abs(scL.getPoint2().y - parent.getPoint().y)));
                }
                shapeService.update(sc);
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private ShapeBean createOrUpdateShapeBean(IContainerBean container, ShapeXml s, List<ShapeBean> shapes, Map<String, ShapeBean> newShapes, Map<ShapeBean, String> parents) {
        ShapeBean result = null;
        try {
            // Matching against the existing shapes is attempted only when a non-empty list is
            // given; otherwise a new shape is always created.
            if (CollectionUtils.isNotEmpty(shapes)) {
                // A description counts as a match key only when it is not blank and exactly one
                // existing shape carries it.
                boolean hasEqualsDescription = StringUtils.isNoneBlank(s.getDescription()) && shapes.stream().filter(s2 -> Objects.equals(s.getDescription(), s2.getDescription())).count() == 1;
                result = shapes.stream().filter(s2 -> {
                    // Candidates must be of the bean class matching the XML type. Container,
                    // configuration and application shapes match only by the id of their linked
                    // object, which the caller stored as the user object.
                    switch (s.getType()) {
                        case CIRCLE: {
                            if (!(s2 instanceof CircleShapeBean)) {
                                return false;
                            }
                            break;
                        }
                        case LINE: {
                            if (!(s2 instanceof LineShapeBean)) {
                                return false;
                            }
                            break;
                        }
                        case RECTANGLE: {
                            if (!(s2 instanceof RectangleShapeBean)) {
                                return false;
                            }
                            break;
                        }
                        case TEXT: {
                            if (!(s2 instanceof TextShapeBean)) {
                                return false;
                            }
                            break;
                        }
                        case CONTAINER: {
                            return (s2 instanceof ContainerShapeBean) && s.getUserObject() != null && Objects.equals(((ContainerShapeBean) s2).getContainerValueId(), ((ContainerBean) s.getUserObject()).getId());
                        }
                        case CONFIGURATION: {
                            return (s2 instanceof ModuleConfigurationShapeBean) && s.getUserObject() != null && Objects.equals(((ModuleConfigurationShapeBean) s2).getModuleConfigurationId(), ((ModuleConfigurationBean) s.getUserObject()).getId());
                        }
                        case APPLICATION: {
                            return (s2 instanceof ApplicationShapeBean) && s.getUserObject() != null && Objects.equals(((ApplicationShapeBean) s2).getApplicationId(), ((ApplicationBean) s.getUserObject()).getId());
                        }
                        case RHOMBUS: {
                            if (!(s2 instanceof RhombusShapeBean)) {
                                return false;
                            }
                            break;
                        }
                        case FILE: {
                            if (!(s2 instanceof FileShapeBean)) {
                                return false;
                            }
                            break;
                        }
                    }
                    // Other types match by equal name, by geometry, or by a unique equal
                    // description, checked in that order; the first candidate in list order that
                    // passes is taken.
                    if (Objects.equals(s2.getName(), s.getNameMain())) {
                        return true;
                    }
                    // Geometry matches when x, y, width and height each differ by at most 5. A
                    // stored rectangle at (100,100) sized 50x40 matches XML (103,98) sized 52x40,
                    // since the differences are 3, 2, 2 and 0.
                    if (Math.abs(s2.getPoint().x - s.getPointX()) <= 5 &&
                            Math.abs(s2.getPoint().y - s.getPointY()) <= 5 &&
                            Math.abs(s2.getWidth() - s.getWidth()) <= 5 &&
                            Math.abs(s2.getHeight() - s.getHeight()) <= 5
                    ) {
                        return true;
                    }
                    return hasEqualsDescription && StringUtils.isNoneBlank(s.getDescription()) && Objects.equals(s.getDescription(), s2.getDescription());
                }).findFirst().orElse(null);
            }
            // Creates a new shape of the XML type, or updates the matched one through a copy; on
            // update a blank XML name keeps the stored name.
            switch (s.getType()) {
                case CIRCLE: {
                    if (result == null) {
                        // Colours travel as an int read by new Color(int), which takes the RGB
                        // bits; the export writes them with getRGB.
                        result = shapeService.createCircleShape(s.getNameMain(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), s.getText(), s.getFilled());
                    } else {
                        CircleShapeBean shape = (CircleShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setText(s.getText());
                        shape.setFilled(s.getFilled());
                        result = shapeService.update(shape);
                    }
                    break;
                }
                case LINE: {
                    if (result == null) {
                        result = shapeService.createLineShape(s.getNameMain(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), new Point(s.getPoint2X(), s.getPoint2Y()), s.getText(), s.getShowArrow1(), s.getShowArrow2());
                    } else {
                        LineShapeBean shape = (LineShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setPoint2(new Point(s.getPoint2X(), s.getPoint2Y()));
                        shape.setText(s.getText());
                        shape.setShowArrow1(s.getShowArrow1());
                        shape.setShowArrow2(s.getShowArrow2());
                        result = shapeService.update(shape);
                    }
                    break;
                }
                case RECTANGLE: {
                    if (result == null) {
                        result = shapeService.createRectangleShape(s.getNameMain(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), s.getText(), s.getFilled(), s.getImageBytes());
                    } else {
                        RectangleShapeBean shape = (RectangleShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setText(s.getText());
                        shape.setFilled(s.getFilled());
                        shape.setImageBytes(s.getImageBytes());
                        result = shapeService.update(shape);
                    }
                    break;
                }
                case TEXT: {
                    if (result == null) {
                        result = shapeService.createTextShape(s.getNameMain(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), s.getText(), s.getFontSize());
                    } else {
                        TextShapeBean shape = (TextShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setText(s.getText());
                        shape.setFontSize(s.getFontSize());
                        result = shapeService.update(shape);
                    }
                    break;
                }
                case CONTAINER: {
                    if (result == null) {
                        // Shapes of containers, configurations and applications without an XML
                        // name are named "s-" plus the linked object's name: a container "pumps"
                        // gives "s-pumps".
                        result = shapeService.createContainerShape(s.getNameMain() != null ? s.getNameMain() : "s-" + ((ContainerBean) s.getUserObject()).getName(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), s.getWidthImg(), s.getHeightImg(), s.getImageBytes(), (ContainerBean) s.getUserObject());
                    } else {
                        ContainerShapeBean shape = (ContainerShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setWidthImg(s.getWidthImg());
                        shape.setHeightImg(s.getHeightImg());
                        shape.setImageBytes(s.getImageBytes());
                        result = shapeService.update(shape);
                    }
                    break;
                }
                case CONFIGURATION: {
                    if (result == null) {
                        result = shapeService.createModuleConfigurationShape(s.getNameMain() != null ? s.getNameMain() : "s-" + ((ModuleConfigurationBean) s.getUserObject()).getName(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), s.getWidthImg(), s.getHeightImg(), s.getImageBytes(), (ModuleConfigurationBean) s.getUserObject());
                    } else {
                        ModuleConfigurationShapeBean shape = (ModuleConfigurationShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setWidthImg(s.getWidthImg());
                        shape.setHeightImg(s.getHeightImg());
                        shape.setImageBytes(s.getImageBytes());
                        result = shapeService.update(shape);
                    }
                    break;
                }
                case APPLICATION: {
                    if (result == null) {
                        result = shapeService.createApplicationShape(s.getNameMain() != null ? s.getNameMain() : "s-" + ((ApplicationBean) s.getUserObject()).getName(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), s.getWidthImg(), s.getHeightImg(), s.getImageBytes(), (ApplicationBean) s.getUserObject());
                    } else {
                        ApplicationShapeBean shape = (ApplicationShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setWidthImg(s.getWidthImg());
                        shape.setHeightImg(s.getHeightImg());
                        shape.setImageBytes(s.getImageBytes());
                        result = shapeService.update(shape);
                    }
                    break;
                }
                case RHOMBUS: {
                    if (result == null) {
                        result = shapeService.createRhombusShape(s.getNameMain(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), s.getText(), s.getFilled());
                    } else {
                        RhombusShapeBean shape = (RhombusShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setText(s.getText());
                        shape.setFilled(s.getFilled());
                        result = shapeService.update(shape);
                    }
                    break;
                }
                case FILE: {
                    if (result == null) {
                        // For file shapes getNameMain is the shape's name, while getName and
                        // getData carry the file's name and content.
                        result = shapeService.createFileShape(s.getNameMain(), container, null, new Point(s.getPointX(), s.getPointY()), s.getWidth(), s.getHeight(), new Point(s.getOffsetX(), s.getOffsetY()), new Color(s.getColor()), s.getStrokeWidth(), s.getDescription(), s.getName(), s.getData());
                    } else {
                        FileShapeBean shape = (FileShapeBean) result.getCopyForChange();
                        if (StringUtils.isNotBlank(s.getNameMain())) {
                            shape.setName(s.getNameMain());
                        }
                        shape.setPoint(new Point(s.getPointX(), s.getPointY()));
                        shape.setWidth(s.getWidth());
                        shape.setHeight(s.getHeight());
                        shape.setOffset(new Point(s.getOffsetX(), s.getOffsetY()));
                        shape.setColor(new Color(s.getColor()));
                        shape.setStrokeWidth(s.getStrokeWidth());
                        shape.setDescription(s.getDescription());
                        shape.setName(s.getName());
                        shape.setData(s.getData());
                        result = shapeService.update(shape);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception is only logged. result keeps its last value, which is null when the
            // failure came before a match or creation.
            logger.warn("error", e);
        }
        // A shape with an explicit parent name is queued with that name; one without it but with a
        // first line point is queued for geometry-based inference; others get no parent.
        // Registration by name means a later shape with the same name replaces an earlier one in
        // newShapes.
        if (result != null) {
            if (s.getParentName() != null) {
                parents.put(result, s.getParentName());
            } else if (s.getPoint1X() != null) {
                parents.put(result, null);
            }
            newShapes.put(result.getName(), result);
        }
        return result;
    }

    private void updateExecutionContext(ApplicationBean application, IContainerBean rootContainer, IModuleConfigurationBean configuration, List<ExecutionContextXml> executionContextXmls, Map<String, Map<IModuleConfigurationBean, List<IExecutionContextBean>>> configTree, Map<IModuleConfigurationBean, List<IExecutionContextBean>> configurationMap) {
        // A configuration without XML contexts is left as it is.
        if (CollectionUtils.isEmpty(executionContextXmls)) {
            return;
        }
        executionContextXmls.forEach(ec -> {
            // The stored context is taken from this import's first-pass map when its configuration
            // is there, otherwise looked up by name; a miss aborts with NotFindException.
            IExecutionContextBean executionContextTmp = configurationMap.containsKey(configuration)
                    ? configurationMap.get(configuration).stream().filter(ec2 -> ec2.getName().equals(ec.getName())).findAny().orElseGet(() -> processor.getExecutionContextService().findOne(configuration, ec.getName()).orElseThrow(() -> new NotFindException("ExecutionContext")))
                    : (IExecutionContextBean) processor.getExecutionContextService().findOne(configuration, ec.getName()).orElseThrow(() -> new NotFindException("ExecutionContext"));
            IExecutionContextBean executionContext = executionContextTmp.getCopyForChange();

            // When the XML lists no contexts the list stays empty, so previous links are cleared
            // rather than kept.
            List<Long> executionContextList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(ec.getExecutionContexts())) {
                // "::ALL::" links every execution context of the application
                if (ec.getExecutionContexts().stream().noneMatch(name -> "::ALL::".equals(name))) {
                    executionContextList = ec.getExecutionContexts().stream()
                            .map(ec2 -> findExecutionContextByPath(ec2, rootContainer, configTree))
                            .filter(Objects::nonNull)
                            .map(IExecutionContextBean::getId)
                            .collect(Collectors.toList());
                } else {
                    // Collects the ids of every context of every configuration belonging to the
                    // application.
                    executionContextList = processor.getModuleConfigurationService().find(application).stream()
                            .map(c -> processor.getExecutionContextService().find(c))
                            .flatMap(Collection::stream)
                            .map(IExecutionContextBean::getId)
                            .collect(Collectors.toList());
                }
            }
            // Managed configurations and following contexts are resolved by path the same way;
            // blank paths resolve to null and are dropped.
            List<Long> managedConfigurationList = CollectionUtils.isNotEmpty(ec.getManagedConfigurationList()) ? ec.getManagedConfigurationList().stream()
                    .map(ec2 -> findModuleConfigurationByPath(ec2, rootContainer, configTree))
                    .filter(Objects::nonNull)
                    .map(IIdGet::getId)
                    .collect(Collectors.toList()) : new ArrayList<>();

            List<Long> nextExecutionContextList = ec.getNextExecutionContextList().stream()
                    .map(ec2 -> findExecutionContextByPath(ec2, rootContainer, configTree))
                    .filter(Objects::nonNull)
                    .map(IExecutionContextBean::getId)
                    .collect(Collectors.toList());

            executionContext.setExecutionContextList(executionContextList);
            executionContext.setManagedConfigurationList(managedConfigurationList);
            executionContext.setNextExecutionContextList(nextExecutionContextList);

            // All existing sources of the context are removed and rebuilt from the XML, so sources
            // are fully replaced on every import; the list is copied so removal does not alter the
            // list being iterated.
            new ArrayList<>(processor.getContextSourceService().find(executionContext)).forEach(processor.getContextSourceService()::remove);
            if (CollectionUtils.isNotEmpty(ec.getContextSources())) {
                ec.getContextSources().forEach(cs -> createSource(rootContainer, executionContext, cs, configTree, null));
            }

            // The context is stored with the three new id lists.
            processor.getExecutionContextService().update(executionContext, false);
        });
    }

    private IExecutionContextBean findExecutionContextByPath(String path, IContainerBean rootContainer, Map<String, Map<IModuleConfigurationBean, List<IExecutionContextBean>>> configTree) {
        boolean create = false;
        // A blank path yields null, which callers drop with a nonNull filter.
        if (StringUtils.isBlank(path)) return null;
        // The path is split into its container part, the configuration name and the context name;
        // the container part selects the first-pass entry.
        String pathAsString = NameUtils.getPathOnly(path);
        IExecutionContextBean executionContext = null;
        Map<IModuleConfigurationBean, List<IExecutionContextBean>> containerConfigs = configTree.get(pathAsString);
        if (containerConfigs != null) {
            String mainName = NameUtils.getMainName(path);
            String subName = NameUtils.getSubName(path);
            executionContext = containerConfigs.entrySet().stream()
                    .filter(e -> e.getKey().getName().equals(mainName))
                    .findAny()
                    .map(e -> e.getValue().stream().filter(ec3 -> ec3.getName().equals(subName)).findAny().orElse(null))
                    .orElse(null);
        }
        // Only when the first-pass tree has no match is storage consulted: first
        // findOrCreateByPath relative to the import root, then globally, else NotFindException.
        return executionContext != null
                ? executionContext
                : processor.getExecutionContextService().findOrCreateByPath(path, rootContainer).orElseGet(() ->
                (IExecutionContextBean) processor.getExecutionContextService().findOrCreateByPath(path, null).orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", path)))
        );
    }

    private IModuleConfigurationBean findModuleConfigurationByPath(String path, IContainerBean rootContainer, Map<String, Map<IModuleConfigurationBean, List<IExecutionContextBean>>> configTree) {
        if (StringUtils.isBlank(path)) return null;
        // Same lookup for configurations, but the container part comes from getPathAsString and
        // only the configuration name is compared.
        String pathAsString = NameUtils.getPathAsString(path);
        IModuleConfigurationBean moduleConfiguration = null;
        Map<IModuleConfigurationBean, List<IExecutionContextBean>> containerConfigs = configTree.get(pathAsString);
        if (containerConfigs != null) {
            String mainName = NameUtils.getMainName(path);
            moduleConfiguration = containerConfigs.entrySet().stream()
                    .filter(e -> e.getKey().getName().equals(mainName)).findAny()
                    .map(Map.Entry::getKey)
                    .orElse(null);
        }
        return moduleConfiguration != null
                ? moduleConfiguration
                : processor.getModuleConfigurationService().findByPath(path, rootContainer).orElseGet(() ->
                (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(path, null).orElseThrow(() -> new NotFindException(String.format("ModuleConfiguration %s", path)))
        );
    }

    private void createSource(IContainerBean rootContainer, IExecutionContextBean executionContext, ContextSourceXml contextSourceXml, Map<String, Map<IModuleConfigurationBean, List<IExecutionContextBean>>> configTree, IContextSourceBean parent) {
        IExecutionContextBean executionContextSource = null;
        IModuleConfigurationBean source = null;
        ValueType valueType = null;
        Object value = null;
        Object additionalParam = null;
        // Configuration and context sources resolve their targets by path; static values and
        // object arrays take their value type from the XML, and a caller-relative name is always
        // stored as STRING.
        switch (contextSourceXml.getSourceType()) {
            case MODULE_CONFIGURATION: {
                source = findModuleConfigurationByPath(contextSourceXml.getSource(), rootContainer, configTree);
                break;
            }
            case EXECUTION_CONTEXT: {
                executionContextSource = findExecutionContextByPath(contextSourceXml.getSource(), rootContainer, configTree);
                break;
            }
            case STATIC_VALUE: {
                valueType = contextSourceXml.getType();
                value = contextSourceXml.getValue();
                break;
            }
            case CALLER_RELATIVE_NAME: {
                valueType = ValueType.STRING;
                value = contextSourceXml.getValue();
                break;
            }
            case OBJECT_ARRAY: {
                valueType = contextSourceXml.getType();
                value = contextSourceXml.getValue();
                // The XML string is turned into a list by NameUtils.getList; the export writes
                // list items joined with ";;".
                additionalParam = contextSourceXml.getAdditionalParam() != null
                        ? NameUtils.getList(contextSourceXml.getAdditionalParam())
                        : null;
                break;
            }
        }
        IContextSourceBean contextSource = processor.getContextSourceService().create(
                executionContext,
                contextSourceXml.getSourceType(),
                parent,
                executionContextSource,
                source,
                contextSourceXml.getEventDriven(),
                valueType,
                value,
                contextSourceXml.getGetType(),
                contextSourceXml.getCountLast(),
                additionalParam
        );
        // Filters are attached first, then child sources are created recursively with this source
        // as their parent.
        contextSourceXml.getFilters().forEach(f -> createSourceFilter(contextSource, f));
        contextSourceXml.getChilds().forEach(s -> createSource(rootContainer, executionContext, s, configTree, contextSource));
    }

    private ISourceFilterBean createSourceFilter(IContextSourceBean contextSource, SourceFilterXml filterXml) {
        switch (filterXml.getType()) {
            case POSITION -> {
                return processor.getSourceFilterService().createPosition(
                        contextSource,
                        filterXml.getForObject(),
                        filterXml.getRanges(),
                        filterXml.getPeriod(),
                        filterXml.getCountPeriods(),
                        filterXml.getStartOffset()
                );
            }
            case NUMBER -> {
                return processor.getSourceFilterService().createNumber(
                        contextSource,
                        filterXml.getFieldName(),
                        filterXml.getMin(),
                        filterXml.getMax()
                );
            }
            case STRING_EQUAL -> {
                return processor.getSourceFilterService().createStringEquals(
                        contextSource,
                        filterXml.getFieldName(),
                        filterXml.getNeed(),
                        filterXml.getValue()
                );
            }
            case STRING_CONTAIN -> {
                return processor.getSourceFilterService().createStringContain(
                        contextSource,
                        filterXml.getFieldName(),
                        filterXml.getNeed(),
                        filterXml.getValue()
                );
            }
            // Paths are split on commas without trimming, the reverse of the comma join in the
            // export: "a.b,c" gives ["a.b", "c"].
            case OBJECT_PATHS -> {
                return processor.getSourceFilterService().createObjectPaths(
                        contextSource,
                        Arrays.stream(filterXml.getPaths().split(",")).collect(Collectors.toList())
                );
            }
        }
        // A filter type not handled by the switch aborts with IllegalArgumentException.
        throw new IllegalArgumentException("wrong type");
    }

    @Override
    public File exportContainer(IContainerBean container) throws Exception {
        logger.debug("start exportContainer");
        ValidateUtilsServiceImpl.checkMainMin(container, "container");
        // With no configuration list and no exclusions, each container exports all its
        // configurations and all their links.
        ContainerXml containerXml = generateContainerXml(container, container, null, null, null);
        StringWriter sw = new StringWriter();
        mContainerXml.marshal(containerXml, sw);
        // The archive is written to a temp file with suffix .smcc that the caller receives and
        // must remove.
        File tempFile = File.createTempFile("smcc", ".smcc");
        try (FileOutputStream fos = new FileOutputStream(tempFile); ZipOutputStream out = new ZipOutputStream(fos)) {
            FileUtils.zipFile(out, "container.xml", sw.toString().getBytes());
            // Unlike the application export, the work directory of every configuration in the
            // whole subtree is packed, addressed by path relative to the container.
            List<String> paths = processor.getModuleConfigurationService().findRecursive(container).stream()
                    .map(c -> processor.getModuleConfigurationService().genPath(c, container))
                    .collect(Collectors.toList());
            exportWorkingDirectories(container, paths, null, out);
        }
        logger.debug("stop exportContainer");
        return tempFile;
    }

    private void exportWorkingDirectories(IContainerBean container, List<String> paths, Map<Long, Set<String>> cfgExcludeFiles, ZipOutputStream out) {
        // Each path must resolve relative to the container or NotFindException aborts the export;
        // a missing work directory or an unreadable listing is skipped.
        if (CollectionUtils.isNotEmpty(paths)) {
            paths.forEach(name -> {
                IModuleConfigurationBean c = (IModuleConfigurationBean) processor.getModuleConfigurationService().findByPath(name, container).orElseThrow(() -> new NotFindException(String.format("ModuleConfiguration %s", name)));
                File file = new File(processor.getModuleConfigurationService().getWorkDirectory(c));
                if (file.exists() && file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        Set<String> excludeFiles = cfgExcludeFiles != null ? cfgExcludeFiles.get(c.getId()) : null;
                        for (File f : files) {
                            // Top-level entries of the work directory are zipped under the
                            // configuration's path, except file names excluded for that
                            // configuration's id.
                            if (excludeFiles == null || !excludeFiles.contains(f.getName())) {
                                try {
                                    FileUtils.zipFileOrDirectory(out, f, name);
                                } catch (IOException e) {
                                    throw new MainException("error", e);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public File exportApplication(ApplicationBean application) throws Exception {
        logger.debug("start exportApplication");
        ValidateUtilsServiceImpl.checkMainMin(application, "application");
        ApplicationXml applicationXml = exportApplicationXml(application);
        StringWriter sw = new StringWriter();
        mApplicationXml.marshal(applicationXml, sw);
        // files fetched by file downloaders are not packed into the archive
        Map<Long, Set<String>> cfgExcludeFiles = new HashMap<>();
        // Maps each file downloader's target configuration id to the file name parsed from its
        // value; values that fail to parse are dropped, so nothing is excluded for them.
        applicationChangeElementsService.find(application).stream()
                .filter(ce -> ce.getType() == ChangeElementType.FILE_DOWNLOADER)
                .map(ce -> {
                    try {
                        return Map.entry(ce.getTargetId(), ru.garmebex.processor.other.utils.StringUtils.parseUrlAndFileName(ce.getValue()).getValue());
                    } catch (Exception ignored) {
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .forEach(e -> cfgExcludeFiles.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(e.getValue()));
        // The archive goes to a temp file with suffix .smca that the caller owns.
        File tempFile = File.createTempFile("smca", ".smca");
        try (FileOutputStream fos = new FileOutputStream(tempFile); ZipOutputStream out = new ZipOutputStream(fos)) {
            FileUtils.zipFile(out, "application.xml", sw.toString().getBytes());
            // Only configurations listed as external install files, those whose module definition
            // uses storage, have their work directories packed.
            exportWorkingDirectories(
                    (IContainerBean) processor.getContainerService().findOne(application.getContainerId()).orElseThrow(() -> new NotFindException("Container")),
                    applicationXml.getExternalConfigurationInstallFiles(),
                    cfgExcludeFiles,
                    out
            );
        }
        logger.debug("stop exportApplication");
        return tempFile;
    }

    private ApplicationXml exportApplicationXml(ApplicationBean application) {
        IContainerBean container = (IContainerBean) processor.getContainerService().findOne(application.getContainerId()).orElseThrow(() -> new NotFindException("Container"));
        ApplicationBean parentApplication = application.getParentId() != null ? (ApplicationBean) applicationService.findOne(application.getParentId()).orElseThrow(() -> new NotFindException("Application")) : null;
        // The root application is the direct parent when there is one, and the container path is
        // written relative to that application's container.
        ApplicationBean rootApplication = application;
        if (rootApplication.getParentId() != null) {
            rootApplication = (ApplicationBean) applicationService.findOne(rootApplication.getParentId()).orElseThrow(() -> new NotFindException("Application"));
        }
        IContainerBean rootContainer = (IContainerBean) processor.getContainerService().findOne(rootApplication.getContainerId()).orElseThrow(() -> new NotFindException("Container"));
        final List<ApplicationChangeElementBean> applicationChangeElementBeans = applicationChangeElementsService.find(application);

        // Maps a target context id to the contexts that numeric managed-context change elements
        // add to it; generateContainerXml leaves those links out, since they are exported as
        // change elements instead.
        Map<Long, List<IExecutionContextBean>> excludeEc = new HashMap<>();
        applicationChangeElementBeans.stream()
                .filter(ce -> ce.getType() == ChangeElementType.MANAGED_EXECUTION_CONTEXTS)
                .filter(ce -> NumberUtils.isCreatable(ce.getValue()))
                .map(ce -> Map.entry(
                        processor.getExecutionContextService().findOne(ce.getTargetId()),
                        processor.getExecutionContextService().findOne(NumberUtils.toLong(ce.getValue()))
                ))
                .filter(m -> m.getKey().isPresent() && m.getValue().isPresent())
                .map(m -> Map.entry(m.getKey().get(), m.getValue().get()))
                .forEach(m -> excludeEc.computeIfAbsent(m.getKey().getId(), k -> new ArrayList<>()).add(m.getValue()));
        // The same exclusion for configurations added to a context by managed-configuration change
        // elements.
        Map<Long, List<IModuleConfigurationBean>> excludeCfg = new HashMap<>();
        applicationChangeElementBeans.stream()
                .filter(ce -> ce.getType() == ChangeElementType.MANAGED_CONFIGURATIONS)
                .filter(ce -> NumberUtils.isCreatable(ce.getValue()))
                .map(ce -> Map.entry(
                        processor.getExecutionContextService().findOne(ce.getTargetId()),
                        processor.getModuleConfigurationService().findOne(NumberUtils.toLong(ce.getValue()))
                ))
                .filter(m -> m.getKey().isPresent() && m.getValue().isPresent())
                .map(m -> Map.entry(m.getKey().get(), m.getValue().get()))
                .forEach(m -> excludeCfg.computeIfAbsent(m.getKey().getId(), k -> new ArrayList<>()).add(m.getValue()));

        // Configurations are sorted by name so the exported XML lists them in a stable order; the
        // list returned by find is sorted in place.
        List<IModuleConfigurationBean> moduleConfigurations = processor.getModuleConfigurationService().find(application);
        moduleConfigurations.sort(Comparator.comparing(IConfiguration::getName));
        return new ApplicationXml(
                application.getName(),
                application.getVer(),
                application.getOs(),
                application.getArch(),
                application.getAuthor(),
                application.getContacts(),
                application.getHomePage(),
                application.getCategories(),
                application.getDescription().stream().map(id -> messageService.findOne(id).orElse(null)).filter(Objects::nonNull).collect(Collectors.toMap(MessageBean::getLocale, MessageBean::getValue)),
                application.getCopyrightAndLicense().stream().map(id -> messageService.findOne(id).orElse(null)).filter(Objects::nonNull).collect(Collectors.toMap(MessageBean::getLocale, MessageBean::getValue)),
                application.getDate(),
                generateContainerXml(container, container, moduleConfigurations, excludeEc, excludeCfg),
                parentApplication != null ? applicationService.genPath(parentApplication) : null,
                parentApplication != null ? parentApplication.getVer() : null,
                processor.getContainerService().genPath(container, rootContainer),
                application.getExecutionContextsForPostInstall().stream().map(id -> (IExecutionContextBean) processor.getExecutionContextService().findOne(id).orElseThrow(() -> new NotFindException("ExecutionContext"))).map(ec -> processor.getExecutionContextService().genPath(ec, container, false)).collect(Collectors.toList()),
                application.getExecutionContextsForStart().stream().map(id -> (IExecutionContextBean) processor.getExecutionContextService().findOne(id).orElseThrow(() -> new NotFindException("ExecutionContext"))).map(ec -> processor.getExecutionContextService().genPath(ec, container, false)).collect(Collectors.toList()),
                application.getExecutionContextsForPreStop().stream().map(id -> (IExecutionContextBean) processor.getExecutionContextService().findOne(id).orElseThrow(() -> new NotFindException("ExecutionContext"))).map(ec -> processor.getExecutionContextService().genPath(ec, container, false)).collect(Collectors.toList()),
                application.getExecutionContextsForPreRemove().stream().map(id -> (IExecutionContextBean) processor.getExecutionContextService().findOne(id).orElseThrow(() -> new NotFindException("ExecutionContext"))).map(ec -> processor.getExecutionContextService().genPath(ec, container, false)).collect(Collectors.toList()),
                application.getExecutionContextsSystem().stream().map(id -> (IExecutionContextBean) processor.getExecutionContextService().findOne(id).orElseThrow(() -> new NotFindException("ExecutionContext"))).map(ec -> processor.getExecutionContextService().genPath(ec, container, false)).collect(Collectors.toList()),
                null,
                null,
                applicationSettingsService.find(application).stream().map(s -> {
                    // Each application setting is exported with the path of what it links to,
                    // relative to the container; an unresolvable link leaves the path null.
                    String path = null;
                    switch (s.getType()) {
                        case SETTING: {
                            path = processor.getModuleConfigurationSettingService().findOne(s.getSettingId()).map(t -> processor.getModuleConfigurationSettingService().genPath(t, container)).orElse(null);
                            break;
                        }
                        case VARIABLE: {
                            path = processor.getModuleConfigurationVariableService().findOne(s.getVariableId()).map(t -> processor.getModuleConfigurationVariableService().genPath(t, container)).orElse(null);
                            break;
                        }
                        case WORK_DIRECTORY: {
                            path = processor.getModuleConfigurationService().findOne(s.getConfigurationId()).map(t -> processor.getModuleConfigurationService().genPath(t, container)).orElse(null);
                            break;
                        }
                    }
                    return new ApplicationSettingXml(
                            s.getName(),
                            s.getType(),
                            s.getSettingId() != null,
                            path,
                            s.getTransients(),
                            s.getVisible(),
                            s.getDescription().stream().map(id -> messageService.findOne(id).orElse(null)).filter(Objects::nonNull).collect(Collectors.toMap(MessageBean::getLocale, MessageBean::getValue)),
                            s.getEcForExecId() != null ? processor.getExecutionContextService().findOne(s.getEcForExecId()).map(ec -> processor.getExecutionContextService().genPath(ec, container, false)).orElse(null) : null
                    );
                }).collect(Collectors.toList()),
                reqApps(application, moduleConfigurations).stream()
                        .map(a -> applicationService.genPath(a) + " , " + a.getVer())
                        .distinct()
                        .collect(Collectors.toList()),
                applicationChangeElementBeans.stream()
                        .map(x -> {
                            String targetPath = null;
                            String value = x.getValue();
                            // An empty value becomes null, so no id-to-path lookup is attempted
                            // for it.
                            if (StringUtils.isEmpty(value)) {
                                value = null;
                            }
                            try {
                                switch (x.getType()) {
                                    case MANAGED_CONFIGURATIONS -> {
                                        // Ids are turned back into paths relative to the
                                        // container; any failure, such as a missing target behind
                                        // get(), is logged and drops that change element from the
                                        // export.
                                        targetPath = processor.getExecutionContextService().genPath(processor.getExecutionContextService().findOne(x.getTargetId()).get(), container, true);
                                        if (value != null) {
                                            value = processor.getModuleConfigurationService().genPath(processor.getModuleConfigurationService().findOne(NumberUtils.toLong(value)).get(), container);
                                        }
                                    }
                                    case MANAGED_EXECUTION_CONTEXTS -> {
                                        targetPath = processor.getExecutionContextService().genPath(processor.getExecutionContextService().findOne(x.getTargetId()).get(), container, true);
                                        if (value != null) {
                                            value = processor.getExecutionContextService().genPath(processor.getExecutionContextService().findOne(NumberUtils.toLong(value)).get(), container, true);
                                        }
                                    }
                                    case SOURCES -> {
                                        targetPath = processor.getExecutionContextService().genPath(processor.getExecutionContextService().findOne(x.getTargetId()).get(), container, true);
                                        if (value != null) {
                                            // The "EC=" prefix marks a context id; it is stripped
                                            // before lookup and the value becomes the context's
                                            // path.
                                            if (value.startsWith("EC=")) {
                                                value = processor.getExecutionContextService().genPath(processor.getExecutionContextService().findOne(NumberUtils.toLong(value.substring("EC=".length()))).get(), container, false);
                                            } else {
                                                value = processor.getModuleConfigurationService().genPath(processor.getModuleConfigurationService().findOne(NumberUtils.toLong(value)).get(), container);
                                            }
                                        }
                                    }
                                    case SOURCE_VALUE -> {
                                        targetPath = processor.getContextSourceService().genPath(processor.getContextSourceService().findOne(x.getTargetId()).get(), container);
                                    }
                                    case SETTINGS -> {
                                        targetPath = processor.getModuleConfigurationSettingService().genPath(processor.getModuleConfigurationSettingService().findOne(x.getTargetId()).get(), container);
                                    }
                                    case FILE -> {
                                        targetPath = processor.getModuleConfigurationService().genPath(processor.getModuleConfigurationService().findOne(x.getTargetId()).get(), container);
                                    }
                                    case SOURCE_CALLER -> {
                                        targetPath = processor.getExecutionContextService().genPath(processor.getExecutionContextService().findOne(x.getTargetId()).get(), container, true);
                                    }
                                    case FILE_DOWNLOADER -> {
                                        targetPath = processor.getModuleConfigurationService().genPath(processor.getModuleConfigurationService().findOne(x.getTargetId()).get(), container);
                                    }
                                }
                                return new ApplicationChangeElementXml(
                                        x.getType(),
                                        x.getAction(),
                                        targetPath,
                                        x.getPosition(),
                                        value
                                );
                            } catch (Exception e) {
                                logger.warn("error create ApplicationChangeElementXml {} - {}", x.getTargetId(), x.getValue(), e);
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()),
                moduleConfigurations.stream().filter(c -> moduleDefinitionService.findOne(c.getModuleName()).filter(IModuleDefinitionBean::getUseStorage).isPresent()).map(c -> processor.getModuleConfigurationService().genPath(c, container)).collect(Collectors.toList()),
                shapeService.find(container).stream().filter(s -> (s instanceof ApplicationShapeBean) && Objects.equals(application.getId(), ((ApplicationShapeBean) s).getApplicationId())).findAny().map(this::createShapeXml).orElse(null),
                application.getThreadSafe(),
                application.getAutoStartUp(),
                application.getIcon(),
                application.getEnable(),
                moduleConfigurations.stream()
                        .map(c -> (IModuleDefinitionBean) moduleDefinitionService.findOne(c.getModuleName()).orElse(null))
                        .filter(Objects::nonNull)
                        .distinct()
                        .sorted(Comparator.comparing(IModuleDefinitionBean::getName))
                        .map(md -> md.getName() + " , " + md.getVer())
                        .collect(Collectors.toList())
        );
    }

    private List<ApplicationBean> reqApps(ApplicationBean applicationBean, List<IModuleConfigurationBean> moduleConfigurations) {
        // Collects the applications whose configurations this application's contexts reach through
        // context lists, managed configurations or context sources.
        return moduleConfigurations.stream()
                .map(c -> Map.entry(c, processor.getExecutionContextService().find(c)))
                .flatMap(e -> {
                    Set<Long> result = new HashSet<>();
                    e.getValue().forEach(ec -> {
                        if (CollectionUtils.isNotEmpty(ec.getExecutionContextList())) {
                            ec.getExecutionContextList().stream()
                                    .map(id -> (IExecutionContextBean) processor.getExecutionContextService().findOne(id).orElse(null))
                                    .filter(Objects::nonNull)
                                    .map(ec2 -> (IModuleConfigurationBean) processor.getModuleConfigurationService().findOne(ec2.getConfigurationId()).orElse(null))
                                    .filter(Objects::nonNull)
                                    .filter(c2 -> c2.getApplicationId() != null)
                                    .forEach(c2 -> result.add(c2.getApplicationId()));
                        }
                        if (CollectionUtils.isNotEmpty(ec.getManagedConfigurationList())) {
                            ec.getManagedConfigurationList().stream()
                                    .map(id -> (IModuleConfigurationBean) processor.getModuleConfigurationService().findOne(id).orElse(null))
                                    .filter(Objects::nonNull)
                                    .filter(c2 -> c2.getApplicationId() != null)
                                    .forEach(c2 -> result.add(c2.getApplicationId()));
                        }
                        processor.getContextSourceService().find(ec).stream()
                                .flatMap(cs -> reqApps(cs, ec).stream())
                                .filter(Objects::nonNull)
                                .forEach(result::add);
                    });
                    // The application's own id is removed; a configuration with links elsewhere is
                    // logged at debug level.
                    List<Long> appIds = result.stream()
                            .filter(id -> !Objects.equals(applicationBean.getId(), id))
                            .collect(Collectors.toList());
                    if (!appIds.isEmpty()) {
                        logger.debug("reqApps: cfgId={} has link to cfgs in external appIds={}", e.getKey().getId(), appIds);
                    }
                    return appIds.stream();
                })
                .distinct()
                .filter(Objects::nonNull)
                .flatMap(id -> applicationService.findOne(id).stream())
                .collect(Collectors.toList());
    }

    private List<Long> reqApps(IContextSourceBean contextSourceBean, IExecutionContextBean executionContextBean) {
        List<Long> result = new ArrayList<>();
        if (contextSourceBean == null) {
            return result;
        }
        // The source is resolved to its object: a configuration contributes its application id
        // directly, a context contributes the application id of its configuration. A null id is
        // removed by the caller's nonNull filter.
        Object source = processor.getContextSourceService().getSource(contextSourceBean, executionContextBean);
        if (source instanceof ModuleConfigurationBean) {
            result.add(((ModuleConfigurationBean) source).getApplicationId());
        } else if (source instanceof ExecutionContextBean) {
            processor.getModuleConfigurationService().findOne(((ExecutionContextBean) source).getConfigurationId()).map(IModuleConfigurationBean::getApplicationId).ifPresent(result::add);
        }
        // Child sources are searched recursively, so links nested anywhere under a source count.
        processor.getContextSourceService().find(contextSourceBean)
                .forEach(cs -> result.addAll(reqApps(cs, executionContextBean)));
        return result;
    }

    private ContainerXml generateContainerXml(IContainerBean rootContainer, IContainerBean container, List<IModuleConfigurationBean> moduleConfigurations, Map<Long, List<IExecutionContextBean>> excludeEc, Map<Long, List<IModuleConfigurationBean>> excludeCfg) {
        // The container's shapes are read once; child container shapes and configuration shapes
        // are both taken from this list.
        List<ShapeBean> shapeBeans = shapeService.find(container);
        ContainerXml containerXml = new ContainerXml(
                container.getName(),
                container.getEnable()
        );
        processor.getContainerService().find(container).stream()
                .sorted(Comparator.comparing(IContainerBean::getName)).forEach(c -> {
                    ContainerXml containerXmlChild = generateContainerXml(rootContainer, c, moduleConfigurations, excludeEc, excludeCfg);
                    // A child container's shape lives in this parent container's diagram and is
                    // attached to the child's XML.
                    shapeBeans.stream().filter(s -> (s instanceof ContainerShapeBean) && Objects.equals(c.getId(), ((ContainerShapeBean) s).getContainerValueId()))
                            .findAny()
                            .map(this::createShapeXml)
                            .ifPresent(containerXmlChild::setShape);
                    // A child with no subcontainers, configurations or shapes is left out, so
                    // empty branches do not appear in the export.
                    if (!containerXmlChild.getChilds().isEmpty() || !containerXmlChild.getConfigurations().isEmpty() || !containerXmlChild.getShapes().isEmpty()) {
                        containerXml.getChilds().add(containerXmlChild);
                    }
                });
        List<IModuleConfigurationBean> moduleConfigurationsTmp;
        if (moduleConfigurations == null) {
            moduleConfigurationsTmp = processor.getModuleConfigurationService().find(container);
        } else {
            // With an explicit list, as in the application export, only those configurations that
            // belong to this container are written; otherwise every configuration in it.
            moduleConfigurationsTmp = moduleConfigurations.stream().filter(c2 -> Objects.equals(c2.getContainerId(), container.getId())).collect(Collectors.toList());
        }
        containerXml.setConfigurations(
                moduleConfigurationsTmp.stream()
                        .sorted(Comparator.comparing(IConfiguration::getName))
                        .map(mc -> {
                            List<ExecutionContextXml> executionContextXmls = processor.getExecutionContextService().find(mc).stream()
                                    .sorted(Comparator.comparing(IExecutionContextBean::getName))
                                    .map(ec -> {
                                        List<ContextSourceXml> contextSourceXmls = processor.getContextSourceService().find(ec).stream()
                                                .map(cs -> generateContextSourceXml(rootContainer, cs))
                                                .collect(Collectors.toList());
                                        List<String> executionContexts = ec.getExecutionContextList().stream()
                                                .flatMap(id -> processor.getExecutionContextService().findOne(id).stream())
                                                .filter(ec2 -> excludeEc == null || !excludeEc.containsKey(ec.getId()) || !excludeEc.get(ec.getId()).contains(ec2))
                                                .map(ec2 -> processor.getExecutionContextService().genPath(ec2, rootContainer, true))
                                                .collect(Collectors.toList());
                                        List<String> managedConfigurationList = ec.getManagedConfigurationList().stream()
                                                .flatMap(id -> processor.getModuleConfigurationService().findOne(id).stream())
                                                .filter(c -> excludeCfg == null || !excludeCfg.containsKey(ec.getId()) || !excludeCfg.get(ec.getId()).contains(c))
                                                .map(c -> processor.getModuleConfigurationService().genPath(c, rootContainer))
                                                .collect(Collectors.toList());
                                        List<String> nextExecutionContextList = ec.getNextExecutionContextList().stream()
                                                .flatMap(id -> processor.getExecutionContextService().findOne(id).stream())
                                                .filter(ec2 -> excludeEc == null || !excludeEc.containsKey(ec.getId()) || !excludeEc.get(ec.getId()).contains(ec2))
                                                .map(ec2 -> processor.getExecutionContextService().genPath(ec2, rootContainer, true))
                                                .collect(Collectors.toList());
                                        return new ExecutionContextXml(
                                                ec.getName(),
                                                ec.getType(),
                                                executionContexts,
                                                managedConfigurationList,
                                                nextExecutionContextList,
                                                ec.getMaxWorkInterval(),
                                                TriggerType.valueOf(ec.getTriggerType().name()),
                                                ec.getSystemTriggerInterval(),
                                                ec.getLoggerType(),
                                                ec.getEnable(),
                                                contextSourceXmls
                                        );
                                    })
                                    .collect(Collectors.toList());
                            // Settings and variables are sorted by name and exported with name,
                            // type and value.
                            List<ModuleConfigurationSettingXml> moduleConfigurationSettingXmls = processor.getModuleConfigurationSettingService().find(mc).stream()
                                    .sorted(Comparator.comparing(IModuleConfigurationSettingBean::getName))
                                    .map(s -> new ModuleConfigurationSettingXml(s.getName(), s.getType(), s.getValue()))
                                    .collect(Collectors.toList());
                            List<ModuleConfigurationVariableXml> moduleConfigurationVariableXmls = processor.getModuleConfigurationVariableService().find(mc).stream()
                                    .sorted(Comparator.comparing(IModuleConfigurationVariableBean::getName))
                                    .map(s -> new ModuleConfigurationVariableXml(s.getName(), s.getType(), s.getValue()))
                                    .collect(Collectors.toList());
                            // A configuration whose module definition is not installed aborts the
                            // export with NotFindException.
                            IModuleDefinitionBean moduleDefinitionBean = (IModuleDefinitionBean) moduleDefinitionService.findOne(mc.getModuleName()).orElseThrow(() -> new NotFindException("ModuleDefinition"));
                            ShapeXml shapeXml = shapeBeans.stream()
                                    .filter(s -> (s instanceof ModuleConfigurationShapeBean) && Objects.equals(mc.getId(), ((ModuleConfigurationShapeBean) s).getModuleConfigurationId()))
                                    .findAny()
                                    .map(this::createShapeXml).orElse(null);
                            return new ModuleConfigurationXml(
                                    moduleDefinitionBean.getName(),
                                    moduleDefinitionBean.getVer(),
                                    mc.getName(),
                                    mc.getDescription(),
                                    moduleConfigurationSettingXmls,
                                    moduleConfigurationVariableXmls,
                                    shapeXml,
                                    mc.getDataSavePeriod(),
                                    mc.getBufferSize(),
                                    mc.getThreadBufferSize(),
                                    mc.getLoggerType(),
                                    mc.getLogErrors(),
                                    mc.getEnable(),
                                    executionContextXmls,
                                    mc.getGenerateSystemData()
                            );
                        })
                        .collect(Collectors.toList())
        );
        List<ShapeXml> shapes = new ArrayList<>();
        // Free shapes, those not linked to a container, configuration or application, are sorted
        // by id; shapes that createShapeXml cannot convert are skipped.
        shapeBeans.stream()
                .filter(s -> !(s instanceof ContainerShapeBean) && !(s instanceof ModuleConfigurationShapeBean) && !(s instanceof ApplicationShapeBean))
                .sorted(Comparator.comparing(ShapeBean::getId))
                .forEach(s -> {
                    ShapeXml shapeXml = createShapeXml(s);
                    if (shapeXml != null) {
                        shapes.add(shapeXml);
                    }
                });
        containerXml.setShapes(shapes);
        return containerXml;
    }

    private ShapeXml createShapeXml(ShapeBean s) {
        ShapeXml result = null;
        if (s instanceof LineShapeBean) {
            result = new ShapeXml(
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((LineShapeBean) s).getPoint2().x,
                    ((LineShapeBean) s).getPoint2().y,
                    ((LineShapeBean) s).getText(),
                    ((LineShapeBean) s).getShowArrow1(),
                    ((LineShapeBean) s).getShowArrow2()
            );
        } else if (s instanceof CircleShapeBean) {
            // Circles and rhombi share a constructor; the trailing 0 here and 1 for the rhombus
            // are what separates the two.
            result = new ShapeXml(
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getWidth(),
                    s.getHeight(),
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((CircleShapeBean) s).getText(),
                    ((CircleShapeBean) s).getFilled(),
                    0
            );
        } else if (s instanceof RectangleShapeBean) {
            result = new ShapeXml(
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getWidth(),
                    s.getHeight(),
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((RectangleShapeBean) s).getImageBytes(),
                    ((RectangleShapeBean) s).getText(),
                    ((RectangleShapeBean) s).getFilled()
            );
        } else if (s instanceof TextShapeBean) {
            result = new ShapeXml(
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getWidth(),
                    s.getHeight(),
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((TextShapeBean) s).getText(),
                    ((TextShapeBean) s).getFontSize()
            );
        } else if (s instanceof RhombusShapeBean) {
            result = new ShapeXml(
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getWidth(),
                    s.getHeight(),
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((RhombusShapeBean) s).getText(),
                    ((RhombusShapeBean) s).getFilled(),
                    1
            );
        } else if (s instanceof ModuleConfigurationShapeBean) {
            result = new ShapeXml(
                    ShapeType.CONFIGURATION,
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getWidth(),
                    s.getHeight(),
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((ModuleConfigurationShapeBean) s).getWidthImg(),
                    ((ModuleConfigurationShapeBean) s).getHeightImg(),
                    ((ModuleConfigurationShapeBean) s).getImageBytes()
            );
        } else if (s instanceof ContainerShapeBean) {
            result = new ShapeXml(
                    ShapeType.CONTAINER,
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getWidth(),
                    s.getHeight(),
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((ContainerShapeBean) s).getWidthImg(),
                    ((ContainerShapeBean) s).getHeightImg(),
                    ((ContainerShapeBean) s).getImageBytes()
            );
        } else if (s instanceof ApplicationShapeBean) {
            result = new ShapeXml(
                    ShapeType.APPLICATION,
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getWidth(),
                    s.getHeight(),
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((ApplicationShapeBean) s).getWidthImg(),
                    ((ApplicationShapeBean) s).getHeightImg(),
                    ((ApplicationShapeBean) s).getImageBytes()
            );
        } else if (s instanceof FileShapeBean) {
            result = new ShapeXml(
                    s.getName(),
                    Optional.ofNullable(s.getParentId()).flatMap(shapeService::findOne).map(ShapeBean::getName).orElse(null),
                    s.getPoint().x,
                    s.getPoint().y,
                    s.getWidth(),
                    s.getHeight(),
                    s.getOffset().x,
                    s.getOffset().y,
                    s.getColor().getRGB(),
                    s.getStrokeWidth(),
                    s.getDescription(),
                    ((FileShapeBean) s).getName(),
                    ((FileShapeBean) s).getData()
            );
        }
        // Null is returned for a shape class not handled above.
        return result;
    }

    private ContextSourceXml generateContextSourceXml(IContainerBean rootContainer, IContextSourceBean cs) {
        String source = null;
        // Only configuration and context sources carry a target path; for the other source types
        // it stays null.
        switch (cs.getSourceType()) {
            case MODULE_CONFIGURATION: {
                source = processor.getModuleConfigurationService().genPath(processor.getModuleConfigurationService().findOne(cs.getSourceId()).get(), rootContainer);
                break;
            }
            case EXECUTION_CONTEXT: {
                source = processor.getExecutionContextService().genPath(processor.getExecutionContextService().findOne(cs.getSourceId()).get(), rootContainer, true);
                break;
            }
        }
        // The parent source is written as a path, a list parameter as its items joined with ";;",
        // and child sources and filters recursively.
        return new ContextSourceXml(
                SourceType.valueOf(cs.getSourceType().name()),
                cs.getParentId() != null ? processor.getContextSourceService().genPath(processor.getContextSourceService().findOne(cs.getParentId()).get(), rootContainer) : null,
                source,
                cs.getEventDriven(),
                cs.getType(),
                cs.getValue(),
                SourceGetType.valueOf(cs.getGetType().name()),
                cs.getCountLast(),
                cs.getAdditionalParam() != null && cs.getAdditionalParam() instanceof List ? ((List<?>) cs.getAdditionalParam()).stream().map(Object::toString).collect(Collectors.joining(";;")) : null,
                processor.getContextSourceService().find(cs).stream().map(s -> generateContextSourceXml(rootContainer, s)).collect(Collectors.toList()),
                processor.getSourceFilterService().find(cs).stream().map(this::generateSourceFilterXml).collect(Collectors.toList())
        );
    }

    private SourceFilterXml generateSourceFilterXml(ISourceFilterBean filter) {
        // Each filter bean is cast to its type's class and written through the ShapeXml-style
        // constructor of matching arity; the object-paths filter joins its paths with commas.
        switch (filter.getType()) {
            case POSITION: {
                SourceFilterPositionBean filterBean = (SourceFilterPositionBean) filter;
                return new SourceFilterXml(
                        filterBean.getForObject(),
                        filterBean.getRanges(),
                        filterBean.getPeriod(),
                        filterBean.getCountPeriods(),
                        filterBean.getStartOffset()
                );
            }
            case NUMBER: {
                SourceFilterNumberBean filterBean = (SourceFilterNumberBean) filter;
                return new SourceFilterXml(
                        filterBean.getFieldName(),
                        filterBean.getMin(),
                        filterBean.getMax()
                );
            }
            case STRING_EQUAL: {
                SourceFilterStringEqualsBean filterBean = (SourceFilterStringEqualsBean) filter;
                return new SourceFilterXml(
                        filter.getType(),
                        filterBean.getFieldName(),
                        filterBean.getNeedEquals(),
                        filterBean.getValue()
                );
            }
            case STRING_CONTAIN: {
                SourceFilterStringContainBean filterBean = (SourceFilterStringContainBean) filter;
                return new SourceFilterXml(
                        filter.getType(),
                        filterBean.getFieldName(),
                        filterBean.getNeedContain(),
                        filterBean.getValue()
                );
            }
            case OBJECT_PATHS: {
                SourceFilterObjectPathsBean filterBean = (SourceFilterObjectPathsBean) filter;
                return new SourceFilterXml(
                        filter.getType(),
                        String.join(",", filterBean.getPaths())
                );
            }
        }
        // A filter type not handled by the switch aborts with IllegalArgumentException.
        throw new IllegalArgumentException("wrong type");
    }
}
