package ru.garmebex.core.service.language;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dao2.LanguageRepositoryLocal;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationChangeElementBean;
import ru.garmebex.core.dto.bean.app.ApplicationSettingBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterNumberBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterObjectPathsBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterPositionBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringContainBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringEqualsBean;
import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.core.dto.entity.Container;
import ru.garmebex.core.dto.entity.Language;
import ru.garmebex.core.other.exceptions.LanguageException;
import ru.garmebex.core.other.utils.BeanUtil;
import ru.garmebex.core.other.utils.CommonStrings;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.app.ApplicationChangeElementsService;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.app.ApplicationSettingsService;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionSettingService;
import ru.garmebex.core.service.utils.MessageService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;
import ru.garmebex.remote.api.enumeration.MsgType;

/**
 * Служба скриптового языка.
 * Позволяет сохранять содержимое источника, выполняет команды.
 */
public class LanguageServiceImpl implements LanguageService {

    /**
     * Anchored at both ends: the whole value has to be base64 in groups of four characters with
     * optional '=' padding. Used in addKeyValuePair.
     */
    private final static Pattern base64 = Pattern.compile("^([A-Za-z0-9+\\/]{4})*([A-Za-z0-9+\\/]{4}|[A-Za-z0-9+\\/]{3}=|[A-Za-z0-9+\\/]{2}==)$");
    /**
     * Used for the debug markers at the start and end of executeCommands, and for the warning
     * logged when a change element cannot be printed in addAppCE.
     */
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Only the first character is used, as the end of each printed statement.
     */
    private final String INPUT_DELIMITER = ";";

    private final Pattern all = Pattern.compile(".*");

    /**
     * The closing brace of multi-line lists is written with four literal spaces to match this
     * indent.
     */
    private final String OUTPUT_INDENT = "    ";

    /**
     * Stores one script text per container, found by container id. init() hands it every container
     * known to the local container service, keyed by id. stop() and clean() close and reopen it.
     * executeCommands saves or deletes a record, printCommands reads one, and
     * handleContainerRemove deletes one.
     */
    private final LanguageRepositoryLocal repository;
    /**
     * This and the other non-final processor-side services stay null until init() reads them from
     * the Processor, so any update or print call made before init() fails at the first use of one
     * of them.
     */
    private ContainerService containerService;
    private ModuleConfigurationService moduleConfigurationService;
    private final ModuleDefinitionService moduleDefinitionService;
    private ExecutionContextService executionContextService;
    private ModuleConfigurationSettingService moduleConfigurationSettingService;
    private ModuleConfigurationVariableService moduleConfigurationVariableService;
    private ContextSourceService contextSourceService;
    private SourceFilterService sourceFilterService;
    private final ApplicationService applicationService;
    private final ApplicationChangeElementsService applicationChangeElementsService;
    private final ApplicationSettingsService applicationSettingsService;
    private final MessageService messageService;
    private final ModuleDefinitionSettingService moduleDefinitionSettingService;

    /**
     * These core-side services are given in the constructor, unlike the processor-side ones above.
     * They are used for getAllDAO and findOneDAO lookups, for loading the container of a new
     * script record, for the work-directory setup of configurations, and for the objects handed to
     * applicationSettingsService.create.
     */
    private final ru.garmebex.core.service.ContainerService containerServiceLocal;
    private final ru.garmebex.core.service.cfg.ModuleConfigurationService moduleConfigurationServiceLocal;
    private final ru.garmebex.core.service.cfg.ModuleConfigurationSettingService moduleConfigurationSettingServiceLocal;
    private final ru.garmebex.core.service.cfg.ModuleConfigurationVariableService moduleConfigurationVariableServiceLocal;
    private final ru.garmebex.core.service.execution.ExecutionContextService executionContextServiceLocal;

    /**
     * Kept only so that init() can read the processor-side services from it. It is not read
     * anywhere else in this class.
     */
    private Processor processor;
    /**
     * Names the object currently being processed, for LanguageException messages. Every step
     * resets it to "".
     */
    private String currentSmclTarget;


    /**
     * Receives the services that do not come from the Processor. The processor-side services are
     * filled later, by init(Processor) followed by init(), and this class cannot update or print
     * before both have run.
     */
    public LanguageServiceImpl(LanguageRepositoryLocal repository,
                               ModuleDefinitionService moduleDefinitionService,
                               ApplicationService applicationService,
                               ApplicationChangeElementsService applicationChangeElementsService,
                               ApplicationSettingsService applicationSettingsService,
                               MessageService messageService,
                               ModuleDefinitionSettingService moduleDefinitionSettingService,
                               ru.garmebex.core.service.ContainerService containerServiceLocal,
                               ru.garmebex.core.service.cfg.ModuleConfigurationService moduleConfigurationServiceLocal,
                               ru.garmebex.core.service.cfg.ModuleConfigurationSettingService moduleConfigurationSettingServiceLocal,
                               ru.garmebex.core.service.cfg.ModuleConfigurationVariableService moduleConfigurationVariableServiceLocal,
                               ru.garmebex.core.service.execution.ExecutionContextService executionContextServiceLocal) {
        this.repository = repository;
        this.moduleDefinitionService = moduleDefinitionService;
        this.applicationService = applicationService;
        this.applicationChangeElementsService = applicationChangeElementsService;
        this.applicationSettingsService = applicationSettingsService;
        this.messageService = messageService;
        this.moduleDefinitionSettingService = moduleDefinitionSettingService;
        this.containerServiceLocal = containerServiceLocal;
        this.moduleConfigurationServiceLocal = moduleConfigurationServiceLocal;
        this.moduleConfigurationSettingServiceLocal = moduleConfigurationSettingServiceLocal;
        this.moduleConfigurationVariableServiceLocal = moduleConfigurationVariableServiceLocal;
        this.executionContextServiceLocal = executionContextServiceLocal;
    }

    /**
     * Must be called before init(), which reads every processor-side service from this processor.
     */
    public void init(Processor processor) {
        // Only stores the reference. No service is read from it until init() runs, so the
        // processor may still be starting up at this point.
        this.processor = processor;
    }

    @Override
    public void init() {
        // processor is dereferenced here, so init(Processor) must already have been called with a
        // non-null Processor, or this line throws NullPointerException.
        this.containerService = processor.getContainerService();
        this.moduleConfigurationService = processor.getModuleConfigurationService();
        this.executionContextService = processor.getExecutionContextService();
        this.moduleConfigurationSettingService = processor.getModuleConfigurationSettingService();
        this.moduleConfigurationVariableService = processor.getModuleConfigurationVariableService();
        this.contextSourceService = processor.getContextSourceService();
        this.sourceFilterService = processor.getSourceFilterService();
        // Collectors.toMap throws IllegalStateException if two containers report the same id, and
        // in that case the repository's init is not reached.
        this.repository.init(containerServiceLocal.getAllDAO().stream().collect(Collectors.toMap(Container::getId, c -> c)));
    }

    @Override
    public void stop() {
        // Pairs with init(). clean() reopens the store instead of closing it, so the two are not
        // interchangeable.
        this.repository.stop();
    }

    @Override
    public void clean() {
        // Reopens the script store.
        this.repository.reopenDB();
    }

    /**
     * Applies the script text to rootContainerBean. Parse errors are thrown before anything
     * changes. On success the text is stored for the container. If any reconciliation step or the
     * save fails, the stored text is deleted and the exception is rethrown.
     */
    @Override
    public void executeCommands(String inputString, IContainerBean rootContainerBean) {
        logger.debug("start executeCommands");
        // Checked before parsing, because the parser, every reconciliation step and the final save
        // all use this container and its id.
        ValidateUtilsServiceImpl.checkObject(rootContainerBean, "container");
        // A new parser per call holds every list and map the update steps read, so nothing carries
        // over from an earlier script or from a printCommands run.
        LanguageParser languageParser = new LanguageParser();
        // The parser records its error instead of throwing. It is rethrown here before anything in
        // the container is touched.
        languageParser.parse(inputString, rootContainerBean);
        // The recorded exception is read, cleared on the parser, and thrown as it is, without the
        // LanguageException wrapper that the update steps add to their own failures.
        if (languageParser.getLastException() != null) {
            RuntimeException e = languageParser.getLastException();
            languageParser.setLastException(null);
            throw e;
        }
        // The outer catch sees both the LanguageException from a failed update step and the
        // LanguageException wrapping a save failure, and treats them alike.
        try {
            // Order matters. Containers, apps and configurations come first because every later
            // step resolves paths to them. ECs are created before their sources and filters. Cross
            // references between ECs, and the app lifecycle lists, are set last, once every EC
            // they may name exists.
            updateAndGetContainers(languageParser);
            // Apps are reconciled before configurations because updateAndGetCfgs resolves each
            // configuration's application path with findByPath, which throws NotFindException when
            // the app does not exist yet.
            updateAndGetApps(languageParser);
            updateAndGetCfgs(languageParser);
            // Persisted configurations are paired with the parsed ones by name. This runs after
            // updateAndGetCfgs, so configurations that were removed are gone and newly created
            // ones are included. Configurations with no parsed counterpart are left out.
            List<Map.Entry<IModuleConfigurationBean, IModuleConfigurationBean>> moduleConfigurationBeans
                    = moduleConfigurationService.find(languageParser.getContainerBean())
                    .stream()
                    .map(c -> languageParser.getCfgs().stream()
                            .filter(c2 -> c.getName().equals(c2.getName()))
                            .findFirst()
                            .map(c2 -> Map.entry(c, c2))
                            .orElse(null))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Each pair holds the stored configuration as its key and the parsed one as its value.
            // The steps below call services with the key and look up the parser's maps by the
            // value's name.
            updateAndGetExecutionContexts(languageParser, moduleConfigurationBeans);
            updateContextSources(languageParser, moduleConfigurationBeans);
            updateSourceFilters(languageParser, moduleConfigurationBeans);
            // ECs are created with empty lists. The managed and next EC lists are filled here in a
            // second pass, so one EC can refer to another defined later in the script.
            updateExecutionContextLists(languageParser, moduleConfigurationBeans);
            // Runs after updateExecutionContextLists so that lifecycle paths, change element
            // targets and values, and setting paths can name any EC or configuration the script
            // created.
            updateAppLists(languageParser);
            // The script text is saved only after every step has succeeded. An existing record for
            // the container is overwritten, otherwise a new one is created with a fresh id. Any
            // save failure is wrapped in LanguageException.
            try {
                // An existing record keeps its id and its container, and only its text is
                // replaced. Otherwise a new record is built from a fresh id, the container loaded
                // through the local service, and the text.
                repository.findByContainerId(rootContainerBean.getId())
                        .ifPresentOrElse(
                                l -> {
                                    l.setContent(inputString);
                                    repository.save(l);
                                },
                                () -> repository.save(new Language(
                                        repository.getNewId(),
                                        containerServiceLocal.findOneDAO(rootContainerBean.getId()).get(),
                                        inputString
                                )));
            } catch (Throwable e) {
                // e.getMessage() can be null, and string concatenation then writes "null" into the
                // message. The original exception is kept as the cause.
                throw new LanguageException("Save smcl " + e.getMessage(), e);
            }
        } catch (Exception e) {
            // Because the saved text is deleted, a later printCommands without force finds no
            // record and prints everything from the current state. This catch does not undo
            // changes that earlier steps already made through the services.
            repository.findByContainerId(rootContainerBean.getId())
                    .ifPresent(repository::delete);
            // Rethrown unchanged, so callers see either the failing step's own LanguageException
            // with its target label or the wrapper around a save failure.
            throw e;
        }
        logger.debug("stop executeCommands");
    }

    /**
     * Reconciles the direct child containers with the parsed ones by name. Children not in the
     * script are removed, matching ones get the parsed enable flag, and missing ones are created.
     * Returns the children as they are after the change.
     */
    private List<IContainerBean> updateAndGetContainers(LanguageParser languageParser) {
        // Cleared first, so a failure before the first assignment below reports an empty target
        // rather than a label left over from an earlier step or an earlier call.
        currentSmclTarget = "";
        try {
            // A null parsed container throws here, and the catch then reports it with an empty
            // label.
            currentSmclTarget = languageParser.getContainerBean().getName();
            // The snapshot is taken before removals. Removed children are exactly those absent
            // from the script, so they never match in the two passes below.
            List<IContainerBean> lst = new ArrayList<>(containerService.find(languageParser.getContainerBean()));
            // Names are compared with String.equals, so they are case sensitive. Example: a stored
            // child "Main" and a parsed "main" count as different names, so the stored one is
            // removed and the parsed one is created.
            lst.stream()
                    .filter(c -> languageParser.getContainers().stream()
                            .noneMatch(c2 -> c.getName().equals(c2.getName())))
                    .forEach(containerService::remove);
            // Pairs each stored child with the first parsed container of the same name. Stored
            // children removed above have no partner and are dropped at the null filter.
            lst.stream()
                    .map(c -> languageParser.getContainers().stream()
                            .filter(c2 -> c.getName().equals(c2.getName()))
                            .findFirst()
                            .map(c2 -> Map.entry(c, c2))
                            .orElse(null))
                    .filter(Objects::nonNull)
                    .forEach(e -> {
                        // currentSmclTarget only labels the object being processed, for the
                        // LanguageException message built in the catch.
                        currentSmclTarget = languageParser.getContainerBean().getName() + "." + e.getKey().getName();
                        IContainerBean forUpdate = e.getKey().getCopyForChange();
                        IContainerBean newValue = e.getValue();
                        // Enable is the only field taken from the script for an existing
                        // container.
                        forUpdate.setEnable(newValue.getEnable());
                        // update is called for each matched child, even when its enable flag has
                        // not changed.
                        containerService.update(forUpdate);
                    });
            // A name that appears twice in the script and is not stored reaches create twice,
            // because the filter checks the snapshot and not what this pass has already created.
            languageParser.getContainers().stream()
                    .filter(c -> lst.stream().noneMatch(c2 -> c2.getName().equals(c.getName())))
                    .forEach(c -> {
                        currentSmclTarget = languageParser.getContainerBean().getName() + "." + c.getName();
                        containerService.create(languageParser.getContainerBean(), c.getName(), c.getEnable());
                    });
            // Read again so that the returned list reflects both removals and creations.
            return containerService.find(languageParser.getContainerBean());
        } catch (Throwable e) {
            // The cause's message follows the label. Example: target "root.web" and a cause
            // message "boom" give "Update container root.web boom", and the cause is attached to
            // the exception.
            throw new LanguageException(String.format("Update container %s %s", currentSmclTarget, e.getMessage()), e);
        }
    }

    /**
     * Same three-pass reconciliation as for containers, applied to the apps of the parsed
     * container.
     */
    private List<ApplicationBean> updateAndGetApps(LanguageParser languageParser) {
        // Reset for the same reason as in updateAndGetContainers. The app label is the bare app
        // name, without the container prefix that container labels carry.
        currentSmclTarget = "";
        try {
            // Snapshot taken before removals. Matching is by name alone, among the apps that find
            // returns for the parsed container.
            List<ApplicationBean> lst = new ArrayList<>(applicationService.find(languageParser.getContainerBean()));
            // Stored apps whose names the script does not list are removed before any update or
            // creation.
            lst.stream()
                    .filter(c -> languageParser.getApps().stream()
                            .noneMatch(c2 -> c.getName().equals(c2.getName())))
                    .forEach(applicationService::remove);
            lst.stream()
                    .map(c -> languageParser.getApps().stream()
                            .filter(c2 -> c.getName().equals(c2.getName()))
                            .findFirst()
                            .map(c2 -> Map.entry(c, c2))
                            .orElse(null))
                    .filter(Objects::nonNull)
                    .forEach(e -> {
                        currentSmclTarget = e.getKey().getName();
                        ApplicationBean forUpdate = e.getKey().getCopyForChange();
                        ApplicationBean newValue = e.getValue();
                        // getAppParent maps an app name to the parent path written in its
                        // statement. No entry means no parent, so the stored parent id is cleared
                        // to null.
                        String path = languageParser.getAppParent().get(newValue.getName());
                        // The parent is looked up by path at this moment, with a null container,
                        // and a missing parent throws NotFindException. A parent created in this
                        // same pass must therefore come earlier in the parsed app list.
                        forUpdate.setParentId(path != null ? applicationService.findByPath(path, null)
                                .orElseThrow(() -> new NotFindException(path)).getId() : null);
                        forUpdate.setVer(newValue.getVer());
                        forUpdate.setOs(newValue.getOs());
                        forUpdate.setArch(newValue.getArch());
                        forUpdate.setAuthor(newValue.getAuthor());
                        forUpdate.setContacts(newValue.getContacts());
                        forUpdate.setHomePage(newValue.getHomePage());
                        forUpdate.setCategories(newValue.getCategories());
                        forUpdate.setThreadSafe(newValue.getThreadSafe());
                        forUpdate.setAutoStartUp(newValue.getAutoStartUp());
                        // The icon is replaced only when the script gives one, so an app without
                        // an icon field keeps its current icon. All other listed fields are
                        // overwritten, null included.
                        if (newValue.getIcon() != null) forUpdate.setIcon(newValue.getIcon());
                        forUpdate.setEnable(newValue.getEnable());
                        // The result of update is not kept here, because updateAppLists reads the
                        // apps again before it sets their lists.
                        applicationService.update(forUpdate);
                    });
            // New apps are created in parsed order. A parent that is itself new must appear
            // earlier in the script, because its path is resolved at the moment the child is
            // created.
            languageParser.getApps().stream()
                    .filter(c -> lst.stream().noneMatch(c2 -> c2.getName().equals(c.getName())))
                    .forEach(c -> {
                        currentSmclTarget = c.getName();
                        String path = languageParser.getAppParent().get(c.getName());
                        // The date is taken from the script only when the app is created.
                        // Lifecycle EC lists are created empty, as the nulls below, and set later
                        // in updateAppLists.
                        applicationService.create(languageParser.getContainerBean(),
                                path != null ? applicationService.findByPath(path, null)
                                        .orElseThrow(() -> new NotFindException(path)) : null,
                                c.getName(),
                                c.getVer(),
                                c.getOs(),
                                c.getArch(),
                                c.getAuthor(),
                                c.getContacts(),
                                c.getHomePage(),
                                c.getCategories(),
                                c.getDate(),
                                c.getThreadSafe(),
                                c.getAutoStartUp(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                c.getEnable(),
                                c.getIcon());
                    });
            // Returns the apps as they are after removal, update and creation.
            return applicationService.find(languageParser.getContainerBean());
        } catch (Throwable e) {
            // Same message form as for containers. Example: "Update app shop boom" for the app
            // shop and a cause message boom.
            throw new LanguageException(String.format("Update app %s %s", currentSmclTarget, e.getMessage()), e);
        }
    }

    /**
     * Reconciles configurations by name, then applies parsed settings and variables to every
     * configuration now in the container.
     */
    private List<IModuleConfigurationBean> updateAndGetCfgs(LanguageParser languageParser) {
        // Cleared so that errors before the first configuration is reached carry an empty label.
        currentSmclTarget = "";
        try {
            // Snapshot of the stored configurations before removal. The three passes match by
            // name, as for containers and apps.
            List<IModuleConfigurationBean> lst = new ArrayList<>(moduleConfigurationService.find(languageParser.getContainerBean()));
            // A configuration removed here is absent from the stored/parsed pairs that
            // executeCommands builds afterwards, so none of the EC, source, filter or list steps
            // visit it.
            lst.stream()
                    .filter(c -> languageParser.getCfgs().stream()
                            .noneMatch(c2 -> c.getName().equals(c2.getName())))
                    .forEach(moduleConfigurationService::remove);
            lst.stream()
                    .map(c -> languageParser.getCfgs().stream()
                            .filter(c2 -> c.getName().equals(c2.getName()))
                            .findFirst()
                            .map(c2 -> Map.entry(c, c2))
                            .orElse(null))
                    .filter(Objects::nonNull)
                    .forEach(e -> {
                        currentSmclTarget = e.getKey().getName();
                        IModuleConfigurationBean forUpdate = e.getKey().getCopyForChange();
                        IModuleConfigurationBean newValue = e.getValue();
                        // getCfgAppPath maps a configuration name to the application path written
                        // in its statement. No entry gives null, which clears the application id.
                        String path = languageParser.getCfgAppPath().get(newValue.getName());
                        // A configuration without an application path is detached, because its
                        // application id is set to null.
                        forUpdate.setApplicationId(path != null ? applicationService.findByPath(path, null)
                                .orElseThrow(() -> new NotFindException(path)).getId() : null);
                        // The module name is copied onto an existing configuration exactly as
                        // parsed. For a new configuration it selects the module definition
                        // instead.
                        forUpdate.setModuleName(newValue.getModuleName());
                        forUpdate.setDescription(newValue.getDescription());
                        forUpdate.setDataSavePeriod(newValue.getDataSavePeriod());
                        forUpdate.setBufferSize(newValue.getBufferSize());
                        forUpdate.setThreadBufferSize(newValue.getThreadBufferSize());
                        forUpdate.setGenerateSystemData(newValue.getGenerateSystemData());
                        forUpdate.setLoggerType(newValue.getLoggerType());
                        forUpdate.setLogErrors(newValue.getLogErrors());
                        forUpdate.setEnable(newValue.getEnable());
                        // The bean that update returns, not forUpdate, is the one used for the
                        // work directory.
                        IModuleConfigurationBean moduleConfigurationBean = moduleConfigurationService.update(forUpdate);
                        // When the script names no work directory, the stored one is left as it
                        // is. When it names one, it is applied after the update.
                        String workDirectory = languageParser.getCfgWorkDirectory().get(newValue.getName());
                        if (workDirectory != null)
                            moduleConfigurationServiceLocal.initWorkDirectoryFromPath(moduleConfigurationBean, workDirectory);
                    });
            // Parsed configurations whose names are missing from the snapshot are created here, in
            // parsed order.
            languageParser.getCfgs().stream()
                    .filter(c -> lst.stream().noneMatch(c2 -> c2.getName().equals(c.getName())))
                    .forEach(c -> {
                        currentSmclTarget = c.getName();
                        String path = languageParser.getCfgAppPath().get(c.getName());
                        // moduleDefinitionService.findOne(...).get() throws NoSuchElementException
                        // when no module matches the parsed module name, and the catch reports it
                        // under this configuration's name.
                        IModuleConfigurationBean moduleConfigurationBean = moduleConfigurationService.create(languageParser.getContainerBean(),
                                path != null ? applicationService.findByPath(path, null)
                                        .orElseThrow(() -> new NotFindException(path)) : null,
                                moduleDefinitionService.findOne(c.getModuleName()).get(),
                                c.getName(),
                                c.getDescription(),
                                c.getDataSavePeriod(),
                                c.getBufferSize(),
                                c.getThreadBufferSize(),
                                c.getGenerateSystemData(),
                                c.getLoggerType(),
                                c.getLogErrors(),
                                c.getEnable(),
                                false);
                        // Same work-directory rule as for updated configurations, applied to the
                        // bean that create returned.
                        String workDirectory = languageParser.getCfgWorkDirectory().get(c.getName());
                        if (workDirectory != null)
                            moduleConfigurationServiceLocal.initWorkDirectoryFromPath(moduleConfigurationBean, workDirectory);
                    });
            // Read again after the create pass so that settings and variables also reach
            // configurations created just above.
            List<IModuleConfigurationBean> result = new ArrayList<>(moduleConfigurationService.find(languageParser.getContainerBean()));
            // Settings and variables are applied in the same way to configurations kept from the
            // snapshot and to those just created.
            result.forEach(c -> {
                // A configuration with no setting lines keeps all its setting values. Settings not
                // mentioned in the script are never reset.
                List<Map.Entry<String, String>> settings = languageParser.getSettings().get(c.getName());
                // getSettings maps a configuration name to its (setting name, value text) pairs in
                // script order. A configuration with no setting lines has no entry here.
                if (settings != null) {
                    currentSmclTarget = c.getName() + " settings";
                    // The configuration's current settings. Each parsed name is looked up among
                    // them to find the type that converts its value.
                    List<IModuleConfigurationSettingBean> moduleConfigurationSettingBeans = new ArrayList<>(moduleConfigurationSettingService.find(c));
                    // Collectors.toMap throws IllegalStateException when the same setting name
                    // appears twice among this configuration's setting lines. The stream is
                    // sequential, so the label at that moment names the duplicated setting.
                    moduleConfigurationSettingService.changeValues(c,
                            settings.stream()
                                    .map(e -> {
                                        // The label is updated for each setting, so a conversion
                                        // failure in createObjectVariableFromString names the
                                        // setting that caused it.
                                        currentSmclTarget = c.getName() + " setting " + e.getKey();
                                        // The lookup uses the exact name among the configuration's
                                        // current settings. No other match is attempted.
                                        IModuleConfigurationSettingBean moduleConfigurationSettingBean = moduleConfigurationSettingBeans.stream()
                                                .filter(s -> s.getName().equals(e.getKey()))
                                                .findFirst()
                                                .orElse(null);
                                        // Names the configuration does not have are dropped
                                        // without error. A BYTES setting with an empty value is
                                        // also skipped, so a value printed blank because it was
                                        // long base64 leaves the stored bytes in place.
                                        if (moduleConfigurationSettingBean == null
                                                || (moduleConfigurationSettingBean.getType() == ValueType.BYTES && StringUtils.isEmpty(e.getValue())))
                                            return null;
                                        // A setting given without a value becomes an empty string
                                        // for STRING and 0 for every other type. Otherwise the
                                        // text is converted according to the setting's own type.
                                        Object value = e.getValue() == null
                                                ? moduleConfigurationSettingBean.getType() == ValueType.STRING ? "" : 0
                                                : ValueUtils.createObjectVariableFromString(moduleConfigurationSettingBean.getType(),
                                                e.getValue());
                                        // The entry keeps the script's setting name, so
                                        // changeValues receives setting names mapped to converted
                                        // values.
                                        return Map.entry(e.getKey(),
                                                value);
                                    })
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
                            false);
                }
                // getVariables maps a configuration name to the parsed variable beans, each with a
                // name and, possibly, a value.
                List<IModuleConfigurationVariableBean> variables = languageParser.getVariables().get(c.getName());
                // Unlike settings, when variable lines are present for a configuration, stored
                // variables missing from them are removed.
                if (variables != null) {
                    currentSmclTarget = c.getName() + " variables";
                    // The current variables of the configuration. They are used only to decide
                    // which names are to be removed.
                    List<IModuleConfigurationVariableBean> moduleConfigurationVariableBeans = new ArrayList<>(moduleConfigurationVariableService.find(c));
                    // Example: the configuration stores variables a, b and c, and the script has
                    // variable lines for a and c. namesForRemove is then [b], so b is removed, and
                    // a and c go to createOrChange if they have values.
                    List<String> namesForRemove = moduleConfigurationVariableBeans
                            .stream()
                            .map(IModuleConfigurationVariableBean::getName)
                            .filter(name -> variables.stream().noneMatch(v2 -> name.equals(v2.getName())))
                            .collect(Collectors.toList());
                    // remove is skipped when there is nothing to remove.
                    if (CollectionUtils.isNotEmpty(namesForRemove))
                        moduleConfigurationVariableService.remove(c,
                                namesForRemove);
                    // Collectors.toMap throws IllegalStateException when one variable name is
                    // listed twice with values, and the catch reports the error under the
                    // configuration's variables label.
                    moduleConfigurationVariableService.createOrChange(c,
                            variables.stream()
                                    .map(v -> {
                                        // A variable listed without a value is not passed on. It
                                        // escapes removal because its name is listed, and
                                        // createOrChange does not receive it.
                                        if (v.getValue() == null) return null;
                                        return Map.entry(v.getName(), v.getValue());
                                    })
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                }
            });
            // This is the list read before settings and variables were applied. The configurations
            // themselves are not read again.
            return result;
        } catch (Throwable e) {
            // Same message form as the other steps, with labels such as "cfg1 setting port" that
            // name the setting or the variables section being processed.
            throw new LanguageException(String.format("Update cfg %s %s", currentSmclTarget, e.getMessage()), e);
        }
    }

    /**
     * Reconciles each paired configuration's ECs by name. Lists are not touched here; see
     * updateExecutionContextLists.
     */
    private Map<IModuleConfigurationBean, List<IExecutionContextBean>> updateAndGetExecutionContexts(
            LanguageParser languageParser,
            List<Map.Entry<IModuleConfigurationBean, IModuleConfigurationBean>> moduleConfigurationBeans) {
        // Cleared so that a failure before the first pair is reached carries an empty label.
        currentSmclTarget = "";
        try {
            // Works only on configurations that exist both stored and parsed. Stored
            // configurations without a statement were removed by updateAndGetCfgs, and new ones
            // are already created.
            moduleConfigurationBeans
                    .forEach(e1 -> {
                        currentSmclTarget = e1.getKey().getName();
                        // The parser's maps are keyed by the parsed name. It equals the stored
                        // name, because the pairs were matched by name.
                        String cfgName = e1.getValue().getName();
                        // Snapshot of this configuration's ECs before removal. It is reused by the
                        // update and create passes below.
                        List<IExecutionContextBean> lst = new ArrayList<>(executionContextService.find(e1.getKey()));
                        // A configuration with no EC lines at all loses every EC it has.
                        // containsKey is false, so the filter keeps them all for removal.
                        lst.stream()
                                .filter(c -> !languageParser.getExecutionContexts().containsKey(cfgName) || languageParser.getExecutionContexts().get(cfgName).stream()
                                        .noneMatch(c2 -> c.getName().equals(c2.getName())))
                                .forEach(executionContextService::remove);
                        // Runs only when the configuration has EC lines. Each stored EC is paired
                        // with the first parsed EC of the same name.
                        lst.stream()
                                .filter(c -> languageParser.getExecutionContexts().containsKey(cfgName))
                                .map(c -> languageParser.getExecutionContexts().get(cfgName).stream()
                                        .filter(c2 -> c.getName().equals(c2.getName()))
                                        .findFirst()
                                        .map(c2 -> Map.entry(c, c2))
                                        .orElse(null))
                                .filter(Objects::nonNull)
                                .forEach(e2 -> {
                                    currentSmclTarget = e1.getKey().getName() + "." + e2.getKey().getName();
                                    IExecutionContextBean forUpdate = e2.getKey().getCopyForChange();
                                    IExecutionContextBean newValue = e2.getValue();
                                    // Type, max work interval, trigger type, system trigger
                                    // interval and enable are overwritten from the script,
                                    // including with null values.
                                    forUpdate.setType(newValue.getType());
                                    forUpdate.setMaxWorkInterval(newValue.getMaxWorkInterval());
                                    forUpdate.setTriggerType(newValue.getTriggerType());
                                    forUpdate.setSystemTriggerInterval(newValue.getSystemTriggerInterval());
                                    forUpdate.setEnable(newValue.getEnable());
                                    // Logger type is applied only when an EC is created. Existing
                                    // ECs keep theirs.
                                    executionContextService.update(forUpdate, false);
                                });
                        // Parsed ECs missing from the snapshot are created in script order, under
                        // the stored configuration.
                        if (languageParser.getExecutionContexts().containsKey(cfgName))
                            languageParser.getExecutionContexts().get(cfgName).stream()
                                    .filter(c -> lst.stream().noneMatch(c2 -> c2.getName().equals(c.getName())))
                                    .forEach(c -> {
                                        currentSmclTarget = e1.getKey().getName() + "." + c.getName();
                                        // The managed EC, managed configuration and next EC lists
                                        // are created empty (the three nulls) and filled later,
                                        // after all ECs exist.
                                        executionContextService.create(e1.getKey(),
                                                c.getName(),
                                                c.getType(),
                                                null,
                                                null,
                                                null,
                                                c.getMaxWorkInterval(),
                                                c.getTriggerType(),
                                                c.getSystemTriggerInterval(),
                                                c.getLoggerType(),
                                                c.getEnable());
                                    });
                    });
            // Reads the ECs of each paired configuration after the changes. Collectors.toMap keys
            // the result by the stored configuration bean.
            return moduleConfigurationBeans
                    .stream()
                    .map(e1 -> Map.entry(e1.getKey(), new ArrayList<>(executionContextService.find(e1.getKey()))))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (Throwable e) {
            // Labels name the configuration, or the configuration and the EC, such as "cfg1.ec1".
            throw new LanguageException(String.format("Update ec %s %s", currentSmclTarget, e.getMessage()), e);
        }
    }

    /**
     * For each EC present both in storage and in the script, reconciles its top-level sources. The
     * parsed key uses path "" for the EC's own source list.
     */
    private void updateContextSources(
            LanguageParser languageParser,
            List<Map.Entry<IModuleConfigurationBean, IModuleConfigurationBean>> moduleConfigurationBeans) {
        // Cleared so that a failure before any EC is reached carries an empty label.
        currentSmclTarget = "";
        try {
            // find runs after updateAndGetExecutionContexts, so ECs created there are included.
            // ECs of a configuration that has no EC lines are skipped by the containsKey filter.
            moduleConfigurationBeans
                    .forEach(e1 -> new ArrayList<>(executionContextService.find(e1.getKey()))
                            .stream()
                            .filter(ec -> languageParser.getExecutionContexts().containsKey(e1.getValue().getName()))
                            .map(ec -> languageParser.getExecutionContexts().get(e1.getValue().getName()).stream()
                                    .filter(ec2 -> StringUtils.equals(ec.getName(), ec2.getName()))
                                    .findFirst()
                                    .map(ec2 -> Map.entry(ec, ec2))
                                    .orElse(null))
                            .filter(Objects::nonNull)
                            .forEach(e2 -> {
                                currentSmclTarget = e1.getKey().getName() + "." + e2.getKey().getName();
                                // The stored top-level sources of the EC, in the order that find
                                // returns them. That order is the one positions are matched in.
                                List<IContextSourceBean> lst = new ArrayList<>(contextSourceService.find(e2.getKey()));
                                // Starts the recursion at the EC's top level, with no parent
                                // source and an empty path. The parsed list is looked up under
                                // ((configuration, EC), ""), so an EC with no top-level source
                                // lines loses all its stored sources.
                                updateContextSources(languageParser,
                                        lst,
                                        languageParser.getContextSourcesSourceParent().get(
                                                Map.entry(
                                                        Map.entry(e1.getValue().getName(),
                                                                e2.getValue().getName()),
                                                        "")),
                                        e1.getKey(),
                                        e2.getKey(),
                                        null,
                                        "");
                            }));
        } catch (Throwable e) {
            throw new LanguageException(String.format("Update source %s %s", currentSmclTarget, e.getMessage()), e);
        }
    }

    /**
     * Resolves the source referenced by a context source. A null path gives null, a path that does
     * not resolve throws NotFindException, and source types other than EC and configuration always
     * give null.
     */
    private Object getSource(
            SourceType sourceType, String path,
            IContainerBean containerBean) {
        if (path == null) return null;
        // Paths are resolved relative to containerBean, the parsed root container. The Optional
        // from findByPath becomes NotFindException naming the path.
        if (SourceType.EXECUTION_CONTEXT.equals(sourceType)) {
            return executionContextService.findByPath(path, containerBean)
                    .orElseThrow(() -> new NotFindException(path));
        } else if (SourceType.MODULE_CONFIGURATION.equals(sourceType)) {
            return moduleConfigurationService.findByPath(path, containerBean)
                    .orElseThrow(() -> new NotFindException(path));
        } else return null;
    }

    /**
     * Context sources have no names, so they are matched by position. The i-th parsed source
     * updates the i-th stored one, and stored ones beyond the parsed count are removed. Recurses
     * into children with the dotted position path.
     */
    private void updateContextSources(
            LanguageParser languageParser,
            List<IContextSourceBean> lst, List<Map.Entry<String, IContextSourceBean>> contextSourceBeans,
            IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean,
            IContextSourceBean contextSourceBean, String path) {
        // A null parsed list counts as zero entries, so every stored source at this level is
        // removed before returning.
        int size = contextSourceBeans != null ? contextSourceBeans.size() : 0;
        // Example: five stored sources and three parsed ones remove the stored sources at indices
        // 3 and 4. Positions 0 to 2 are then updated in place by the loop below.
        if (lst.size() > size) {
            for (int i = size; i < lst.size(); i++) {
                contextSourceService.remove(lst.get(i));
            }
        }
        // With a null parsed list there is nothing to update or create, so the method ends once
        // this level has been emptied.
        if (contextSourceBeans == null) return;
        for (int i = 0; i < contextSourceBeans.size(); i++) {
            IContextSourceBean newValue = contextSourceBeans.get(i).getValue();
            // Stays empty for a source that is created below, so the recursion creates all of that
            // source's parsed children.
            List<IContextSourceBean> lstChild = new ArrayList<>();
            IContextSourceBean contextSourceBeanChild = null;
            // The path is the chain of positions from the EC's top level. Example: the third child
            // of the first top-level source is "0.2". It keys both the source reference and the
            // child list in the parser.
            String currentPath = StringUtils.isNotBlank(path) ? path + "." + i : String.valueOf(i);
            // The same key selects this source's reference path in getContextSourcesSourceSrc and
            // its parsed children in getContextSourcesSourceParent.
            Map.Entry<Map.Entry<String, String>, String> key = Map.entry(
                    Map.entry(moduleConfigurationBean.getName(), executionContextBean.getName()),
                    currentPath);
            // Resolved before the update or create, so a reference that cannot be resolved throws
            // NotFindException before anything at this position changes.
            Object source = getSource(
                    newValue.getSourceType(),
                    languageParser.getContextSourcesSourceSrc().get(key),
                    languageParser.getContainerBean()
            );
            // The stored source at the same position is reused even when its source type differs.
            // The type is overwritten below.
            if (lst.size() > i) {
                IContextSourceBean forUpdate = lst.get(i).getCopyForChange();
                // Children are read from the stored source before its update, so the recursion
                // compares parsed children with those that existed.
                lstChild = new ArrayList<>(contextSourceService.find(forUpdate));
                contextSourceBeanChild = forUpdate;
                // At the top level contextSourceBean is null, so the parent id is set to null.
                forUpdate.setParentId(contextSourceBean != null ? contextSourceBean.getId() : null);
                forUpdate.setSourceType(newValue.getSourceType());
                // The resolved object is read through IIdGet, so the same call gives the id of an
                // EC or of a configuration.
                forUpdate.setSourceId(source != null ? ((IIdGet) source).getId() : null);
                forUpdate.setEventDriven(newValue.getEventDriven());
                forUpdate.setGetType(newValue.getGetType());
                forUpdate.setCountLast(newValue.getCountLast());
                // Given a value, the parsed type and value are taken. Without one, a non-BYTES
                // source is set to INTEGER 1, which is also the default addCs leaves out when
                // printing. A BYTES source without a value keeps its stored type and value.
                if (newValue.getValue() != null) {
                    forUpdate.setType(newValue.getType());
                    forUpdate.setValue(newValue.getValue() != null ? newValue.getValue() : "");
                } else if (newValue.getType() != ValueType.BYTES) {
                    // Example: a non-BYTES source written with neither a value nor a value type is
                    // stored as INTEGER 1, whatever value it had before.
                    forUpdate.setType(ValueType.INTEGER);
                    forUpdate.setValue(1);
                }
                forUpdate.setAdditionalParam(newValue.getAdditionalParam());
                // The updated bean replaces the copy and becomes the parent passed to the
                // recursion for its children.
                contextSourceBeanChild = contextSourceService.update(forUpdate);
            } else {
                // The resolved reference goes into the argument for its type, EC or configuration.
                // The other argument, and both arguments for any other source type, get null.
                contextSourceBeanChild = contextSourceService.create(
                        executionContextBean,
                        newValue.getSourceType(),
                        contextSourceBean,
                        SourceType.EXECUTION_CONTEXT.equals(newValue.getSourceType()) && source != null ? ((IExecutionContextBean) source) : null,
                        SourceType.MODULE_CONFIGURATION.equals(newValue.getSourceType()) && source != null ? ((IModuleConfigurationBean) source) : null,
                        newValue.getEventDriven(),
                        newValue.getType(),
                        newValue.getValue(),
                        newValue.getGetType(),
                        newValue.getCountLast(),
                        newValue.getAdditionalParam());
            }
            // For a source just created, lstChild is empty, so all of its parsed children are
            // created.
            updateContextSources(languageParser,
                    lstChild,
                    languageParser.getContextSourcesSourceParent().get(key),
                    moduleConfigurationBean, executionContextBean,
                    contextSourceBeanChild,
                    currentPath);
        }
    }

    /**
     * Walks the source tree of every EC present both in storage and in the script, and reconciles
     * the filters of each source.
     */
    private void updateSourceFilters(LanguageParser languageParser, List<Map.Entry<IModuleConfigurationBean, IModuleConfigurationBean>> moduleConfigurationBeans) {
        // Cleared so that a failure before any EC is reached carries an empty label.
        currentSmclTarget = "";
        try {
            moduleConfigurationBeans
                    .forEach(e1 -> new ArrayList<>(executionContextService.find(e1.getKey()))
                            .stream()
                            .filter(ec -> languageParser.getExecutionContexts().containsKey(e1.getValue().getName()))
                            .map(ec -> languageParser.getExecutionContexts().get(e1.getValue().getName()).stream()
                                    .filter(ec2 -> StringUtils.equals(ec.getName(), ec2.getName()))
                                    .findFirst()
                                    .map(ec2 -> Map.entry(ec, ec2))
                                    .orElse(null))
                            .filter(Objects::nonNull)
                            .forEach(e2 -> {
                                currentSmclTarget = e1.getKey().getName() + "." + e2.getKey().getName();
                                // Starts at the EC's top level, with no parent source.
                                updateSourceFilters(languageParser, e1.getKey(), e2.getKey(), null);
                            }));
        } catch (Throwable e) {
            throw new LanguageException(String.format("Update filter %s %s", currentSmclTarget, e.getMessage()), e);
        }
    }

    /**
     * Visits the EC's source tree depth first. With parent null it starts from the EC's top-level
     * sources, otherwise from the children of parent, and reconciles each source's filters before
     * it descends into that source.
     */
    private void updateSourceFilters(LanguageParser languageParser,
                                     IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean,
                                     IContextSourceBean parent) {
        List<IContextSourceBean> contextSourceBeans = null;
        if (parent == null) contextSourceBeans = contextSourceService.find(executionContextBean);
        else contextSourceBeans = contextSourceService.find(parent);
        // A null or empty list ends the recursion on this branch.
        if (CollectionUtils.isNotEmpty(contextSourceBeans)) {
            // The parser keys filters by ((configuration name, EC name), path of the source). A
            // source without filter lines gets null from get, which makes the positional method
            // remove all of its stored filters.
            contextSourceBeans.stream()
                    .map(cs -> Map.entry(contextSourceService.genPathSimple(cs), cs))
                    .forEach(e3 -> {
                        updateSourceFilters(
                                sourceFilterService.find(e3.getValue()),
                                languageParser.getSourceFilters().get(Map.entry(Map.entry(moduleConfigurationBean.getName(), executionContextBean.getName()), e3.getKey())),
                                e3.getValue()
                        );
                        // Depth-first: this source's filters are reconciled before its children
                        // are visited.
                        updateSourceFilters(languageParser, moduleConfigurationBean, executionContextBean, e3.getValue());
                    });
        }
    }

    /**
     * Filters have no names and are matched by position. Stored filters beyond the parsed count
     * are removed, and a null parsed list removes all of them.
     */
    private void updateSourceFilters(List<ISourceFilterBean> lst, List<ISourceFilterBean> sourceFilterBeans, IContextSourceBean contextSourceBean) {

        int size = sourceFilterBeans != null ? sourceFilterBeans.size() : 0;
        // Example: four stored filters and two parsed ones remove the stored filters at indices 2
        // and 3 before the update loop runs.
        if (lst.size() > size) {
            for (int i = size; i < lst.size(); i++) {
                sourceFilterService.remove(lst.get(i));
            }
        }
        if (sourceFilterBeans == null) return;
        for (int i = 0; i < sourceFilterBeans.size(); i++) {
            ISourceFilterBean newValue = sourceFilterBeans.get(i);
            if (lst.size() > i) {
                // The cast to SourceFilterBean is what gives access to getCopyForChange. It throws
                // ClassCastException for a stored filter of any other ISourceFilterBean
                // implementation.
                ISourceFilterBean forUpdate = ((SourceFilterBean) lst.get(i)).getCopyForChange();
                // On a type change at position i, every stored filter from i to the end is
                // removed, and i steps back so the same parsed filter is handled again with lst
                // now too short, which sends it to creation. Example: stored [NUMBER, POSITION]
                // and parsed [POSITION, POSITION] remove both stored filters at i=0, then create
                // both parsed ones.
                if (forUpdate.getType() != newValue.getType()) {
                    // Removal runs from the end, so lst.remove(j) never shifts an index that the
                    // loop has still to visit.
                    for (int j = lst.size() - 1; j >= i; j--) {
                        sourceFilterService.remove(lst.remove(j));
                    }
                    i--;
                } else {
                    // Only fields of the filter's own type are copied. The casts rely on both
                    // beans having the type checked just above.
                    switch (newValue.getType()) {
                        case POSITION:
                            ((SourceFilterPositionBean) forUpdate).setForObject(((SourceFilterPositionBean) newValue).getForObject());
                            ((SourceFilterPositionBean) forUpdate).setRanges(((SourceFilterPositionBean) newValue).getRanges());
                            ((SourceFilterPositionBean) forUpdate).setPeriod(((SourceFilterPositionBean) newValue).getPeriod());
                            ((SourceFilterPositionBean) forUpdate).setCountPeriods(((SourceFilterPositionBean) newValue).getCountPeriods());
                            ((SourceFilterPositionBean) forUpdate).setStartOffset(((SourceFilterPositionBean) newValue).getStartOffset());
                            break;
                        case NUMBER:
                            ((SourceFilterNumberBean) forUpdate).setFieldName(((SourceFilterNumberBean) newValue).getFieldName());
                            ((SourceFilterNumberBean) forUpdate).setMin(((SourceFilterNumberBean) newValue).getMin());
                            ((SourceFilterNumberBean) forUpdate).setMax(((SourceFilterNumberBean) newValue).getMax());
                            break;
                        case STRING_EQUAL:
                            ((SourceFilterStringEqualsBean) forUpdate).setFieldName(((SourceFilterStringEqualsBean) newValue).getFieldName());
                            ((SourceFilterStringEqualsBean) forUpdate).setNeedEquals(((SourceFilterStringEqualsBean) newValue).getNeedEquals());
                            ((SourceFilterStringEqualsBean) forUpdate).setValue(((SourceFilterStringEqualsBean) newValue).getValue());
                            break;
                        case STRING_CONTAIN:
                            ((SourceFilterStringContainBean) forUpdate).setFieldName(((SourceFilterStringContainBean) newValue).getFieldName());
                            ((SourceFilterStringContainBean) forUpdate).setNeedContain(((SourceFilterStringContainBean) newValue).getNeedContain());
                            ((SourceFilterStringContainBean) forUpdate).setValue(((SourceFilterStringContainBean) newValue).getValue());
                            break;
                        case OBJECT_PATHS:
                            ((SourceFilterObjectPathsBean) forUpdate).setPaths(((SourceFilterObjectPathsBean) newValue).getPaths());
                            break;
                    }
                    // update is called once for each matched filter of the same type, even when no
                    // field changed.
                    sourceFilterService.update(forUpdate);
                }
            } else {
                // Each filter type has its own create method. A type not listed in this switch
                // creates nothing.
                switch (newValue.getType()) {
                    case POSITION:
                        sourceFilterService.createPosition(contextSourceBean,
                                ((SourceFilterPositionBean) newValue).getForObject(),
                                ((SourceFilterPositionBean) newValue).getRanges(),
                                ((SourceFilterPositionBean) newValue).getPeriod(),
                                ((SourceFilterPositionBean) newValue).getCountPeriods(),
                                ((SourceFilterPositionBean) newValue).getStartOffset());
                        break;
                    case NUMBER:
                        sourceFilterService.createNumber(contextSourceBean,
                                ((SourceFilterNumberBean) newValue).getFieldName(),
                                ((SourceFilterNumberBean) newValue).getMin(),
                                ((SourceFilterNumberBean) newValue).getMax());
                        break;
                    case STRING_EQUAL:
                        sourceFilterService.createStringEquals(contextSourceBean,
                                ((SourceFilterStringEqualsBean) newValue).getFieldName(),
                                ((SourceFilterStringEqualsBean) newValue).getNeedEquals(),
                                ((SourceFilterStringEqualsBean) newValue).getValue());
                        break;
                    case STRING_CONTAIN:
                        sourceFilterService.createStringContain(contextSourceBean,
                                ((SourceFilterStringContainBean) newValue).getFieldName(),
                                ((SourceFilterStringContainBean) newValue).getNeedContain(),
                                ((SourceFilterStringContainBean) newValue).getValue());
                        break;
                    case OBJECT_PATHS:
                        sourceFilterService.createObjectPaths(contextSourceBean,
                                ((SourceFilterObjectPathsBean) newValue).getPaths());
                        break;
                }
            }
        }
    }

    /**
     * Sets the managed EC, managed configuration and next EC lists from paths. Every EC and
     * configuration already exists at this point. Each EC matched in the script is updated even
     * when it has no list lines, which sets its lists to null.
     */
    private void updateExecutionContextLists(
            LanguageParser languageParser,
            List<Map.Entry<IModuleConfigurationBean, IModuleConfigurationBean>> moduleConfigurationBeans) {
        currentSmclTarget = "";
        // The try sits inside forEach, so a failure is wrapped with the label current for that
        // configuration. The LanguageException then leaves forEach, so later configurations are
        // not processed.
        moduleConfigurationBeans
                .forEach(e -> {
                    try {
                        currentSmclTarget = e.getKey().getName();
                        // ECs are matched by name between the stored list and the parsed list of
                        // this configuration. Only matched ECs get their lists set.
                        new ArrayList<>(new ArrayList<>(executionContextService.find(e.getKey())))
                                .stream()
                                .filter(c -> languageParser.getExecutionContexts().containsKey(e.getValue().getName()))
                                .map(c -> languageParser.getExecutionContexts().get(e.getValue().getName()).stream()
                                        .filter(c2 -> c.getName().equals(c2.getName()))
                                        .findFirst()
                                        .map(c2 -> Map.entry(c, c2))
                                        .orElse(null))
                                .filter(Objects::nonNull)
                                .forEach(e2 -> {
                                    IExecutionContextBean forUpdate = e2.getKey().getCopyForChange();
                                    currentSmclTarget = e.getKey().getName() + "." + e2.getKey().getName();
                                    // Keyed by (configuration name, EC name) as parsed. The value
                                    // is null when the EC statement has no managed EC field, which
                                    // sets the list to null.
                                    List<String> managedEcs = languageParser.getEcManagedEcs().get(
                                            Map.entry(
                                                    e.getValue().getName(),
                                                    e2.getValue().getName()
                                            )
                                    );
                                    // Paths are trimmed before lookup. One that does not resolve
                                    // throws NotFindException with the untrimmed text and stops
                                    // the run for this configuration.
                                    forUpdate.setExecutionContextList(managedEcs != null ? managedEcs.stream().map(s -> {
                                                // Each entry sets the label before its lookup, so a
                                                // NotFindException names the path that failed,
                                                // together with its configuration and EC.
                                                currentSmclTarget = e.getKey().getName() + "." + e2.getKey().getName() + " managedEc " + s.trim();
                                                return executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                        .orElseThrow(() -> new NotFindException(s))
                                                        .getId();
                                            })
                                            .collect(Collectors.toList()) : null);
                                    List<String> managedCfgs = languageParser.getEcManagedCfgs().get(
                                            Map.entry(
                                                    e.getValue().getName(),
                                                    e2.getValue().getName()
                                            )
                                    );
                                    // Managed configurations follow the same rule, resolved
                                    // against configurations rather than ECs.
                                    forUpdate.setManagedConfigurationList(managedCfgs != null ? managedCfgs.stream().map(s -> {
                                                currentSmclTarget = e.getKey().getName() + "." + e2.getKey().getName() + " managedCfg " + s.trim();
                                                return moduleConfigurationService.findByPath(s.trim(), languageParser.getContainerBean())
                                                        .orElseThrow(() -> new NotFindException(s))
                                                        .getId();
                                            })
                                            .collect(Collectors.toList()) : null);
                                    // Next ECs are resolved like managed ECs. Their order in the
                                    // script is kept in the stored id list.
                                    List<String> nextEcs = languageParser.getEcNextEcs().get(
                                            Map.entry(
                                                    e.getValue().getName(),
                                                    e2.getValue().getName()
                                            )
                                    );
                                    forUpdate.setNextExecutionContextList(nextEcs != null ? nextEcs.stream().map(s -> {
                                                currentSmclTarget = e.getKey().getName() + "." + e2.getKey().getName() + " nextEc " + s.trim();
                                                return executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                        .orElseThrow(() -> new NotFindException(s))
                                                        .getId();
                                            })
                                            .collect(Collectors.toList()) : null);
                                    // Set back to the EC label so that a failure inside update is
                                    // not reported as a failure of a list entry.
                                    currentSmclTarget = e.getKey().getName() + "." + e2.getKey().getName();
                                    // Called for each matched EC, even when all three lists are
                                    // null.
                                    executionContextService.update(forUpdate, true);
                                });
                    } catch (Throwable ex) {
                        throw new LanguageException(String.format("Update ec %s lists %s", currentSmclTarget, ex.getMessage()), ex);
                    }
                });
    }

    /**
     * Second pass over apps: messages, lifecycle EC lists, change elements and settings. All of
     * these may refer to ECs and configurations, which exist only after the earlier steps.
     */
    private void updateAppLists(LanguageParser languageParser) {
        // Cleared so that a failure before any app is reached carries an empty label.
        currentSmclTarget = "";
        try {
            // Apps are read again here, after the EC and list steps, and paired by name with the
            // parsed apps. Only apps that have a statement in the script are touched.
            new ArrayList<>(applicationService.find(languageParser.getContainerBean()))
                    .stream()
                    .map(c -> languageParser.getApps().stream()
                            .filter(c2 -> c.getName().equals(c2.getName()))
                            .findFirst()
                            .map(c2 -> Map.entry(c, c2))
                            .orElse(null))
                    .filter(Objects::nonNull)
                    .forEach(e -> {
                        ApplicationBean forUpdate = e.getKey().getCopyForChange();
                        ApplicationBean newValue = e.getValue();
                        currentSmclTarget = e.getKey().getName();
                        currentSmclTarget = e.getKey().getName() + " CopyrightAndLicense";
                        // The message key is built from the stored app's copy. printCommands
                        // builds the key with the same CommonStrings method when it looks the
                        // messages up.
                        String keyForApplicationCopyrightAndLicense = CommonStrings.constructMessageKeyForApplicationCopyrightAndLicense(forUpdate);
                        // BeanUtil.updateMessages receives the key, the stored messages (ids
                        // loaded with findOne, with ids that no longer load dropped) and the
                        // parsed locale map for this app. The ids of the messages it returns
                        // replace the list. computeIfAbsent leaves an empty map in the parser for
                        // an app with no such lines.
                        forUpdate.setCopyrightAndLicense(BeanUtil.updateMessages(
                                        messageService,
                                        keyForApplicationCopyrightAndLicense,
                                        forUpdate.getCopyrightAndLicense().stream()
                                                .map(messageService::findOne)
                                                .flatMap(Optional::stream)
                                                .collect(Collectors.toList()),
                                        languageParser.getAppCopyright().computeIfAbsent(newValue.getName(), k -> new HashMap<>()))
                                .stream()
                                .map(MessageBean::getId)
                                .collect(Collectors.toList()));
                        currentSmclTarget = e.getKey().getName() + " Description";
                        String keyForApplicationDescription = CommonStrings.constructMessageKeyForApplicationDescription(forUpdate);
                        forUpdate.setDescription(BeanUtil.updateMessages(messageService,
                                        keyForApplicationDescription,
                                        forUpdate.getDescription().stream()
                                                .map(messageService::findOne)
                                                .flatMap(Optional::stream)
                                                .collect(Collectors.toList()),
                                        languageParser.getAppDesc().computeIfAbsent(newValue.getName(), k -> new HashMap<>()))
                                .stream()
                                .map(MessageBean::getId)
                                .collect(Collectors.toList()));
                        // getAppPostInstall and the four maps below are keyed by the parsed app
                        // name and hold the raw paths, which are trimmed only at lookup.
                        List<String> paths = languageParser.getAppPostInstall().get(e.getValue().getName());
                        // Lifecycle lists work like the EC lists. Missing lines give null, and a
                        // path that does not resolve throws NotFindException.
                        forUpdate.setExecutionContextsForPostInstall(paths != null ? paths.stream().map(s->{
                            currentSmclTarget = e.getKey().getName() + " PostInstall " + s.trim();
                            return executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                    .orElseThrow(() -> new NotFindException(s))
                                    .getId();
                        })
                                .collect(Collectors.toList()) : null);
                        // The paths variable is reused for each list. A missing entry sets that
                        // list to null.
                        paths = languageParser.getAppStart().get(e.getValue().getName());
                        forUpdate.setExecutionContextsForStart(paths != null ? paths.stream().map(s-> {
                            currentSmclTarget = e.getKey().getName() + " AppStart " + s.trim();
                            return executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                    .orElseThrow(() -> new NotFindException(s))
                                    .getId();
                        })
                                .collect(Collectors.toList()) : null);
                        paths = languageParser.getAppPreStop().get(e.getValue().getName());
                        forUpdate.setExecutionContextsForPreStop(paths != null ? paths.stream().map(s->{
                            currentSmclTarget = e.getKey().getName() + " PreStop " + s.trim();
                            return executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                    .orElseThrow(() -> new NotFindException(s))
                                    .getId();
                        })
                                .collect(Collectors.toList()) : null);
                        paths = languageParser.getAppPreRemove().get(e.getValue().getName());
                        forUpdate.setExecutionContextsForPreRemove(paths != null ? paths.stream().map(s->{
                            currentSmclTarget = e.getKey().getName() + " PreRemove " + s.trim();
                            return executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                    .orElseThrow(() -> new NotFindException(s))
                                    .getId();
                        })
                                .collect(Collectors.toList()) : null);
                        paths = languageParser.getAppSystem().get(e.getValue().getName());
                        forUpdate.setExecutionContextsSystem(paths != null ? paths.stream().map(s->{
                            currentSmclTarget = e.getKey().getName() + " System " + s.trim();
                            return executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                    .orElseThrow(() -> new NotFindException(s))
                                    .getId();
                        })
                                .collect(Collectors.toList()) : null);
                        // The bean returned by update is used from here on, including as the owner
                        // of new change elements and settings.
                        forUpdate = applicationService.update(forUpdate);
                        // Labels failures in the change element part with the app name.
                        currentSmclTarget = e.getKey().getName() + " ChangeElement";
                        // Stored change elements are read for the app as it was before the update,
                        // in the order find returns them. That order defines their positions.
                        List<ApplicationChangeElementBean> applicationChangeElementBeansLst = new ArrayList<>(applicationChangeElementsService.find(e.getKey()));
                        // Collects each element that update kept or create made, for the removal
                        // step below.
                        List<ApplicationChangeElementBean> applicationChangeElementBeansLstResult = new LinkedList<>();
                        // An app without change element lines gets an empty list, so all of its
                        // stored elements are removed below.
                        List<ApplicationChangeElementBean> applicationChangeElementBeans = languageParser
                                .getAppChangeElement()
                                .getOrDefault(e.getValue().getName(), List.of());
                        // Change elements are matched by position. The i-th parsed element updates
                        // the i-th stored one, and its target path and value come from the parser
                        // under (app name, i).
                        for (int i = 0; i < applicationChangeElementBeans.size(); i++) {
                            ApplicationChangeElementBean newValue2 = applicationChangeElementBeans.get(i);
                            // The parser keys are (app name, index), so the i-th parsed element's
                            // target and value text come from the same index.
                            String path = languageParser.getChangeElementTargetPath().get(
                                    Map.entry(
                                            e.getValue().getName(), i
                                    )
                            );
                            String value = languageParser.getChangeElementValue().get(
                                    Map.entry(
                                            e.getValue().getName(), i
                                    )
                            );
                            currentSmclTarget = e.getKey().getName() + " ChangeElement " + path + " " + value;
                            // Throws NotFindException when the target, or a value that names an
                            // object, does not resolve. The outer catch wraps it with the label
                            // set just above.
                            Map.Entry<Long, String> ceTargetAndValue = getCETargetAndValue(languageParser, newValue2, path, value);
                            Long targetId = ceTargetAndValue.getKey();
                            String valueResult = ceTargetAndValue.getValue();
                            // Example: three stored elements and two parsed ones update the stored
                            // elements at positions 0 and 1. The element at position 2 is not in
                            // the result list and is removed below.
                            if (applicationChangeElementBeansLst.size() > i) {
                                ApplicationChangeElementBean forUpdate2 = applicationChangeElementBeansLst.get(i).getCopyForChange();
                                // Type, action, target and position come from the script, so a
                                // stored element can change its type in place.
                                forUpdate2.setType(newValue2.getType());
                                forUpdate2.setAction(newValue2.getAction());
                                forUpdate2.setTargetId(targetId);
                                forUpdate2.setPosition(newValue2.getPosition());
                                // A null value keeps the stored value. getCETargetAndValue returns
                                // null for FILE and for an empty BYTES value.
                                if (valueResult != null)
                                    forUpdate2.setValue(valueResult);
                                // The returned bean is what goes into the result list, because the
                                // removal step compares the stored beans against it.
                                forUpdate2 = applicationChangeElementsService.update(forUpdate2);
                                applicationChangeElementBeansLstResult.add(forUpdate2);
                            } else {
                                // New elements are created on the updated app bean, with the
                                // resolved target and value. A null value is passed through as
                                // null.
                                ApplicationChangeElementBean bean = applicationChangeElementsService.create(
                                        forUpdate,
                                        newValue2.getType(),
                                        newValue2.getAction(),
                                        targetId,
                                        newValue2.getPosition(),
                                        valueResult);
                                applicationChangeElementBeansLstResult.add(bean);
                            }
                        }
                        // A final copy of the updated app, needed because forUpdate was reassigned
                        // and the lambdas below capture the app.
                        ApplicationBean applicationBean = forUpdate;
                        // Stored elements not returned by update or create are removed and then
                        // uninstalled from the app. contains relies on equals, so a stored element
                        // counts as kept only when it equals the bean update returned.
                        applicationChangeElementBeansLst.stream()
                                .distinct()
                                .filter(s -> !applicationChangeElementBeansLstResult.contains(s))
                                .forEach(ce -> {
                                    // The label names only the element's type, because no paths
                                    // are resolved for an element that is being removed.
                                    currentSmclTarget = e.getKey().getName() + " ChangeElement delete " + ce.getType();
                                    applicationChangeElementsService.remove(ce);
                                    // uninstallChangeElement runs after the element has been
                                    // removed from its store, and it receives the bean as find
                                    // returned it.
                                    applicationService.uninstallChangeElement(applicationBean, ce);
                                });
                        currentSmclTarget = e.getKey().getName() + " Setting";
                        // Settings are read for the app before the update, like change elements.
                        List<ApplicationSettingBean> applicationSettingBeansLst = applicationSettingsService.find(e.getKey());
                        // Settings are matched by name. The four lambdas find a stored match,
                        // update a match, create a missing one, and remove one no longer listed.
                        List<ApplicationSettingBean> applicationSettingBeansLstResult = BeanUtil.updateCollection(
                                applicationSettingBeansLst,
                                languageParser.getAppSetting().getOrDefault(e.getValue().getName(), List.of()),
                                (l, o) -> l.stream()
                                        .filter(bean -> Objects.equals(bean.getName(), o.getName()))
                                        .findFirst(),
                                (bean, o) -> {
                                    // getAppSettingPath maps an app name to a map from setting
                                    // name to path. computeIfAbsent adds an empty inner map for an
                                    // app that has none.
                                    String path1 = languageParser.getAppSettingPath()
                                            .computeIfAbsent(e.getValue().getName(), k -> new HashMap<>())
                                            .get(o.getName());
                                    currentSmclTarget = e.getKey().getName() + " Setting " + path1;
                                    Long idS = null;
                                    Long idV = null;
                                    Long idC = null;
                                    // The script's setting type chooses which service resolves the
                                    // path. Example: a VARIABLE setting with path p sets idV to
                                    // the id of the variable found at p, while idS and idC stay
                                    // null. A type not listed here leaves all three null.
                                    switch (o.getType()) {
                                        case SETTING:
                                            // Only the id for the setting's own type is looked up.
                                            // A path that does not resolve gives a null id without
                                            // error, unlike the lifecycle lists.
                                            idS = path1 != null
                                                    ? moduleConfigurationSettingService.findByPath(path1, languageParser.getContainerBean())
                                                    .map(IModuleConfigurationSettingBean::getId)
                                                    .orElse(null)
                                                    : null;
                                            break;
                                        case VARIABLE:
                                            idV = path1 != null
                                                    ? moduleConfigurationVariableService.findByPath(path1, languageParser.getContainerBean())
                                                    .map(IModuleConfigurationVariableBean::getId)
                                                    .orElse(null)
                                                    : null;
                                            break;
                                        case WORK_DIRECTORY:
                                            idC = path1 != null
                                                    ? moduleConfigurationService.findByPath(path1, languageParser.getContainerBean())
                                                    .map(IIdGet::getId)
                                                    .orElse(null)
                                                    : null;
                                            break;
                                    }
                                    // path1 is reused for the EC that executes the setting, which
                                    // is looked up in its own map under the setting name.
                                    path1 = languageParser.getAppSettingEcForExecPath()
                                            .computeIfAbsent(e.getValue().getName(), k -> new HashMap<>())
                                            .get(o.getName());
                                    // An EC path that does not resolve gives null, without an
                                    // error.
                                    Long idEC = path1 != null
                                            ? executionContextService.findByPath(path1, languageParser.getContainerBean())
                                            .map(IExecutionContextBean::getId)
                                            .orElse(null)
                                            : null;
                                    // All fields are overwritten, so a path that no longer
                                    // resolves clears the link it used to set.
                                    bean.setName(o.getName());
                                    bean.setSettingId(idS);
                                    bean.setVariableId(idV);
                                    bean.setConfigurationId(idC);
                                    bean.setTransients(o.getTransients());
                                    bean.setVisible(o.getVisible());
                                    bean.setEcForExecId(idEC);
                                    // The bean that update returns is what updateCollection
                                    // collects for this setting.
                                    return applicationSettingsService.update(bean);
                                },
                                o -> {
                                    // Creation resolves the paths in the same way as the update
                                    // lambda above.
                                    String path1 = languageParser.getAppSettingPath()
                                            .computeIfAbsent(e.getValue().getName(), k -> new HashMap<>())
                                            .get(o.getName());
                                    currentSmclTarget = e.getKey().getName() + " Setting " + path1;
                                    Long idS = null;
                                    Long idV = null;
                                    Long idC = null;
                                    switch (o.getType()) {
                                        case SETTING:
                                            idS = path1 != null
                                                    ? moduleConfigurationSettingService.findByPath(path1, languageParser.getContainerBean())
                                                    .map(IModuleConfigurationSettingBean::getId)
                                                    .orElse(null)
                                                    : null;
                                            break;
                                        case VARIABLE:
                                            idV = path1 != null
                                                    ? moduleConfigurationVariableService.findByPath(path1, languageParser.getContainerBean())
                                                    .map(IModuleConfigurationVariableBean::getId)
                                                    .orElse(null)
                                                    : null;
                                            break;
                                        case WORK_DIRECTORY:
                                            idC = path1 != null
                                                    ? moduleConfigurationService.findByPath(path1, languageParser.getContainerBean())
                                                    .map(IIdGet::getId)
                                                    .orElse(null)
                                                    : null;
                                            break;
                                    }
                                    path1 = languageParser.getAppSettingEcForExecPath()
                                            .computeIfAbsent(e.getValue().getName(), k -> new HashMap<>())
                                            .get(o.getName());
                                    Long idEC = path1 != null
                                            ? executionContextService.findByPath(path1, languageParser.getContainerBean())
                                            .map(IExecutionContextBean::getId)
                                            .orElse(null)
                                            : null;
                                    // The ids found through the processor-side services are loaded
                                    // again through the local services, because create takes those
                                    // objects. An id that no longer loads becomes null.
                                    return applicationSettingsService.create(
                                            applicationBean,
                                            o.getName(),
                                            o.getType(),
                                            idS != null
                                                    ? moduleConfigurationSettingServiceLocal.findOneDAO(idS).orElse(null)
                                                    : null,
                                            idV != null
                                                    ? moduleConfigurationVariableServiceLocal.findOneDAO(idV).orElse(null)
                                                    : null,
                                            idC != null
                                                    ? moduleConfigurationServiceLocal.findOneDAO(idC).orElse(null)
                                                    : null,
                                            o.getTransients(),
                                            o.getVisible(),
                                            idEC != null
                                                    ? executionContextServiceLocal.findOneDAO(idEC).orElse(null)
                                                    : null,
                                            true);
                                },
                                applicationSettingsService::remove);
                        // Descriptions are applied to the settings that updateCollection returned,
                        // looked up by (app name, setting name).
                        applicationSettingBeansLstResult.forEach(as -> {
                            Map<String, String> messages =
                                    languageParser.getAppSettingDesc().computeIfAbsent(
                                            Map.entry(applicationBean.getName(), as.getName()),
                                            k -> new HashMap<>());
                            // A setting linked to a module setting keeps its current description
                            // when the script gives none for it. All other settings have their
                            // descriptions applied even when the map is empty.
                            if (as.getSettingId() != null && messages.isEmpty()) return;
                            // The key comes from the setting bean, which matches how printCommands
                            // finds setting descriptions.
                            String key = CommonStrings.constructMessageKeyForApplicationSettingDescription(as);
                            currentSmclTarget = e.getKey().getName() + " Setting message " + as.getName() + " " + key;
                            ApplicationSettingBean copyForChange = as.getCopyForChange();
                            // Same message update as for app descriptions, starting from the
                            // setting's stored message ids.
                            copyForChange.setDescription(BeanUtil.updateMessages(messageService,
                                            key,
                                            as.getDescription().stream()
                                                    .map(messageService::findOne)
                                                    .flatMap(Optional::stream)
                                                    .collect(Collectors.toList()),
                                            messages)
                                    .stream()
                                    .map(MessageBean::getId)
                                    .collect(Collectors.toList()));
                            // A second update for each setting, after the one inside
                            // updateCollection, which stores the new description ids.
                            applicationSettingsService.update(copyForChange);
                        });
                    });
        } catch (Throwable e) {
            // Example: with the label "shop ChangeElement a.b 5" and a cause message boom, the
            // message reads "Update app shop ChangeElement a.b 5 lists boom".
            throw new LanguageException(String.format("Update app %s lists %s", currentSmclTarget, e.getMessage()), e);
        }
    }

    /**
     * Turns a change element's target path and value text into the stored form. The target becomes
     * an id. For reference types the value becomes the id of the referenced object as text. A null
     * value means "keep the stored value".
     */
    private Map.Entry<Long, String> getCETargetAndValue(LanguageParser languageParser, ApplicationChangeElementBean newValue2, String path, String value) {
        // Stays null for a change element type not listed in the switch.
        Long targetId = null;
        // The raw text is kept for SOURCE_CALLER and FILE_DOWNLOADER. It is also kept for
        // SOURCE_VALUE and SETTINGS, unless the target holds BYTES and the text is empty.
        String valueResult = value;
        switch (newValue2.getType()) {
            // The target is the EC whose managed configuration list changes. The value path names
            // a configuration, which is stored as its id in decimal text, for example "7".
            case MANAGED_CONFIGURATIONS:
                targetId = executionContextService
                        .findByPath(path, languageParser.getContainerBean())
                        .orElseThrow(() -> new NotFindException(path))
                        .getId();
                valueResult = moduleConfigurationService
                        .findByPath(value, languageParser.getContainerBean())
                        .map(o -> o.getId().toString())
                        .orElseThrow(() -> new NotFindException(value));
                break;
            // Target and value are both EC paths. The value is stored as the EC's id in text.
            case MANAGED_EXECUTION_CONTEXTS:
                targetId = executionContextService
                        .findByPath(path, languageParser.getContainerBean())
                        .orElseThrow(() -> new NotFindException(path))
                        .getId();
                valueResult = executionContextService
                        .findByPath(value, languageParser.getContainerBean())
                        .map(o -> o.getId().toString())
                        .orElseThrow(() -> new NotFindException(value));
                break;
            case SOURCES:
                targetId = executionContextService
                        .findByPath(path, languageParser.getContainerBean())
                        .orElseThrow(() -> new NotFindException(path))
                        .getId();
                // A value accepted by NameUtils.isCorrectName is resolved as an EC and stored with
                // an "EC=" prefix. Anything else is resolved as a configuration and stored as the
                // bare id. Example: EC 42 gives "EC=42" and configuration 7 gives "7".
                // addAppCEInner reverses this.
                if (NameUtils.isCorrectName(value))
                    valueResult = "EC=" + executionContextService
                            .findByPath(value, languageParser.getContainerBean())
                            .map(o -> o.getId().toString())
                            .orElseThrow(() -> new NotFindException(value));
                else
                    valueResult = moduleConfigurationService
                            .findByPath(value, languageParser.getContainerBean())
                            .map(o -> o.getId().toString())
                            .orElseThrow(() -> new NotFindException(value));
                break;
            case SOURCE_VALUE:
                // The target is the context source itself, resolved by its path in the container.
                IContextSourceBean contextSourceBean = contextSourceService
                        .findByPath(path, languageParser.getContainerBean())
                        .orElseThrow(() -> new NotFindException(path));
                targetId = contextSourceBean.getId();
                // An empty value for a BYTES source becomes null, so the stored bytes are kept.
                if (contextSourceBean.getType() == ValueType.BYTES && StringUtils.isEmpty(valueResult))
                    valueResult = null;
                break;
            case SETTINGS:
                // The target is a module setting, resolved by its path.
                IModuleConfigurationSettingBean moduleConfigurationSettingBean = moduleConfigurationSettingService
                        .findByPath(path, languageParser.getContainerBean())
                        .orElseThrow(() -> new NotFindException(path));
                targetId = moduleConfigurationSettingBean.getId();
                if (moduleConfigurationSettingBean.getType() == ValueType.BYTES && StringUtils.isEmpty(valueResult))
                    valueResult = null;
                break;
            // The target is a configuration.
            case FILE:
                targetId = moduleConfigurationService
                        .findByPath(path, languageParser.getContainerBean())
                        .orElseThrow(() -> new NotFindException(path))
                        .getId();
                // A FILE element never carries a value.
                valueResult = null;
                break;
            // The target is an EC, and any value text is kept as written.
            case SOURCE_CALLER:
                targetId = executionContextService
                        .findByPath(path, languageParser.getContainerBean())
                        .orElseThrow(() -> new NotFindException(path))
                        .getId();
                break;
            // The target is a configuration, and any value text is kept as written.
            case FILE_DOWNLOADER:
                targetId = moduleConfigurationService
                        .findByPath(path, languageParser.getContainerBean())
                        .orElseThrow(() -> new NotFindException(path))
                        .getId();
                break;
        }
        // SimpleEntry is used because either part may be null, and Map.entry rejects null keys and
        // values.
        return new AbstractMap.SimpleEntry<>(targetId, valueResult);
    }

    /**
     * Returns every source of the EC keyed by its parent, with the EC's top-level list under the
     * null key, which HashMap allows.
     */
    private Map<IContextSourceBean, List<IContextSourceBean>> getAllContexts(IExecutionContextBean executionContextBean) {
        Map<IContextSourceBean, List<IContextSourceBean>> result = new HashMap<>();
        List<IContextSourceBean> contextSourceBeans = contextSourceService.find(executionContextBean);
        // The null key keeps the top-level list apart from the child lists. addEc looks it up with
        // get(null).
        result.put(null, contextSourceBeans);
        // Each top-level source is walked to record its descendants.
        contextSourceBeans.forEach(cs -> fillMapContexts(result, cs));
        return result;
    }

    /**
     * Adds an entry from contextSourceBean to its child list, and does the same for each
     * descendant that has children, walking depth first.
     */
    private void fillMapContexts(Map<IContextSourceBean, List<IContextSourceBean>> map, IContextSourceBean contextSourceBean) {
        List<IContextSourceBean> contextSourceBeans = contextSourceService.find(contextSourceBean);
        // Only sources that have children get an entry. A source without children is absent rather
        // than mapped to an empty list.
        if (CollectionUtils.isEmpty(contextSourceBeans)) return;
        map.put(contextSourceBean, contextSourceBeans);
        // Recursion depth follows the depth of the source tree.
        contextSourceBeans.forEach(cs -> fillMapContexts(map, cs));
    }

    /**
     * Prints the container's contents as script. Without force, the stored script text is kept,
     * with changed statements rewritten in place. Objects the stored text does not cover are added
     * before it (apps, containers) or after it (everything else).
     */
    @Override
    public String printCommands(IContainerBean container, boolean force) {
        // Checked before the repository lookup, which needs the container id.
        ValidateUtilsServiceImpl.checkObject(container, "container");
        // With force set, the stored script is ignored and the whole output is generated from the
        // current state. Otherwise the stored script is re-parsed so its text can be kept and only
        // changed statements rewritten.
        Optional<Language> optionalLanguage = !force
                ? repository.findByContainerId(container.getId())
                : Optional.empty();
        // A fresh parser, which holds only the stored script when one is parsed below.
        LanguageParser languageParser = new LanguageParser();
        // The stored text is parsed relative to this container, in the same way executeCommands
        // parses a new script.
        optionalLanguage.ifPresent(l -> languageParser.parse(l.getContent(), container));
        // Parse errors in the stored script are discarded here, unlike executeCommands which
        // rethrows them. Printing goes ahead with whatever the parser collected.
        languageParser.setLastException(null);
        // sb receives the stored text first. Apps and containers are inserted at its front at the
        // end, and configurations and leftover statements are appended.
        StringBuilder sb = new StringBuilder();
        // The current state is loaded into maps keyed by owner. The reconciliation below and the
        // print loops at the end take entries out of these maps as they are covered, and whatever
        // is left is printed.
        List<IContainerBean> containerBeans = containerService.find(container);
        List<ApplicationBean> applicationBeans = applicationService.find(container);
        // Messages are found by the key built from the app, the same key executeCommands uses when
        // it stores them.
        Map<ApplicationBean, List<MessageBean>> appCopyrightMap = applicationBeans.stream()
                .map(a -> Map.entry(a, new ArrayList<>(messageService.find(CommonStrings.constructMessageKeyForApplicationCopyrightAndLicense(a)))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<ApplicationBean, List<MessageBean>> appDescriptionMap = applicationBeans.stream()
                .map(a -> Map.entry(a, new ArrayList<>(messageService.find(CommonStrings.constructMessageKeyForApplicationDescription(a)))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Change elements per app, in the order find returns them. That order is the positional
        // order that updateAndGetNewAppCE pairs with the stored statements.
        Map<ApplicationBean, List<ApplicationChangeElementBean>> applicationChangeElementMap = applicationBeans.stream()
                .map(a -> Map.entry(a, applicationChangeElementsService.find(a)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<ApplicationBean, List<ApplicationSettingBean>> applicationSettingMap = applicationBeans.stream()
                .map(a -> Map.entry(a, applicationSettingsService.find(a)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // For each app, each of its settings maps to its description messages, found by the
        // setting's own message key.
        Map<ApplicationBean, Map<ApplicationSettingBean, List<MessageBean>>> appSettingDescriptionMap = applicationSettingMap.entrySet()
                .stream()
                .map(e -> Map.entry(e.getKey(),
                        e.getValue().stream()
                                .map(s -> Map.<ApplicationSettingBean, List<MessageBean>>entry(s, new ArrayList<>(messageService.find(CommonStrings.constructMessageKeyForApplicationSettingDescription(s)))))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Configurations of this container, which also key the setting, variable, EC, source and
        // filter maps below.
        List<IModuleConfigurationBean> moduleConfigurationList = moduleConfigurationService.find(container);
        Map<IModuleConfigurationBean, List<IModuleConfigurationSettingBean>> moduleConfigurationSettingBeanMap = moduleConfigurationList.stream()
                .map(c -> Map.entry(c, moduleConfigurationSettingService.find(c)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<IModuleConfigurationBean, List<IModuleConfigurationVariableBean>> moduleConfigurationVariableBeanMap = moduleConfigurationList.stream()
                .map(c -> Map.entry(c, moduleConfigurationVariableService.find(c)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // ECs per configuration. The source and filter maps below branch off these.
        Map<IModuleConfigurationBean, List<IExecutionContextBean>> executionContextMap = moduleConfigurationList.stream()
                .map(c -> Map.entry(c, executionContextService.find(c)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Nested as configuration, then EC, then parent source (null for the EC's top level), then
        // the children of that parent, as built by getAllContexts.
        Map<IModuleConfigurationBean, Map<IExecutionContextBean, Map<IContextSourceBean, List<IContextSourceBean>>>> contextSourceMap = executionContextMap.entrySet()
                .stream()
                .map(e -> Map.entry(e.getKey(),
                        e.getValue().stream()
                                .map(ec -> Map.entry(ec, getAllContexts(ec)))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // For each EC, every source in any child list of contextSourceMap, top level included,
        // maps to its own filters. The result is keyed by the source.
        Map<IModuleConfigurationBean, Map<IExecutionContextBean, Map<IContextSourceBean, List<ISourceFilterBean>>>> sourceFilterMap = contextSourceMap.entrySet()
                .stream()
                .map(e -> Map.entry(e.getKey(),
                        e.getValue().entrySet().stream()
                                .map(e2 -> Map.entry(e2.getKey(),
                                        e2.getValue().entrySet().stream()
                                                .flatMap(e3 -> e3.getValue().stream())
                                                .map(cs -> Map.entry(cs, sourceFilterService.find(cs)))
                                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Only runs when a stored script was parsed. Each updateAndGetNew* call hands the callback
        // the stored statement matched to a current object (an Optional text object) plus the
        // parser's own comparison result. A statement that no longer matches has its text replaced
        // in place. The returned collection is what the code below still prints, either in bulk or
        // as leftovers.
        if (!languageParser.getParsedText().isEmpty()) {
            // The containers returned here are those with no stored statement, and they are
            // printed at the top.
            containerBeans = languageParser.updateAndGetNewContainer(
                    containerBeans,
                    (result, c) -> {
                        Optional<LanguageParser.TextObject> optionalTextObject = result.getKey();
                        boolean checkResult = result.getValue();
                        // An empty text object means the stored script has no statement for this
                        // container. Returning true in that case and false otherwise decides which
                        // containers end up in containerBeans, which is printed at the top.
                        if (optionalTextObject.isEmpty()) return true;
                        // The replacement is written by addContainer into its own builder, so the
                        // stored statement's spacing and field order are not kept.
                        if (!checkResult) {
                            StringBuilder sbTmp1 = new StringBuilder();
                            addContainer(sbTmp1, c);
                            optionalTextObject.get().setStr(sbTmp1.toString());
                        }
                        return false;
                    });
            // Same contract as for containers: the returned apps are those without a stored
            // statement.
            applicationBeans = languageParser.updateAndGetNewApp(
                    applicationBeans,
                    (result, a) -> {
                        Optional<LanguageParser.TextObject> optionalTextObject = result.getKey();
                        boolean checkResult = result.getValue();
                        if (optionalTextObject.isEmpty()) return true;
                        // The parser's check cannot see the parent or the EC lists, because they
                        // are stored as ids. Each is resolved from the stored paths and compared
                        // here. Any difference marks the statement for rewriting.
                        if (checkResult) {
                            // checkResult is set to false and becomes true again only when the
                            // parent and all five lifecycle lists match.
                            checkResult = false;
                            // The text object's key is the parsed app, so its name selects the
                            // stored paths.
                            String path = languageParser.getAppParent().get(((ApplicationBean) optionalTextObject.get().getKey()).getName());
                            // A parent path that no longer resolves gives null, which then differs
                            // from any non-null stored parent id.
                            Long parentId = path != null
                                    ? applicationService.findByPath(path, null)
                                    .map(ApplicationBean::getId)
                                    .orElse(null)
                                    : null;
                            // The first of six comparisons. A mismatch at any of them leaves
                            // checkResult false and skips the rest.
                            if (Objects.equals(parentId, a.getParentId())) {
                                List<String> paths = languageParser.getAppPostInstall().get(((ApplicationBean) optionalTextObject.get().getKey()).getName());
                                // Paths that no longer resolve become null ids in this list, so
                                // they never equal a stored id. isEqualCollection ignores order
                                // but counts repeats: reordering the paths in the text does not
                                // force a rewrite, while a duplicated path does.
                                List<Long> ids = paths != null ? paths.stream()
                                        .map(s -> executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                .map(IExecutionContextBean::getId)
                                                .orElse(null))
                                        .collect(Collectors.toList())
                                        : new ArrayList<>();
                                // Compared with the app's stored id list. Example: a stored list
                                // [3, 5] and paths resolving to [5, 3] match, while paths
                                // resolving to [3, 3] do not.
                                if (CollectionUtils.isEqualCollection(ids, a.getExecutionContextsForPostInstall())) {
                                    paths = languageParser.getAppStart().get(((ApplicationBean) optionalTextObject.get().getKey()).getName());
                                    ids = paths != null ? paths.stream()
                                            .map(s -> executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                    .map(IExecutionContextBean::getId)
                                                    .orElse(null))
                                            .collect(Collectors.toList())
                                            : new ArrayList<>();
                                    if (CollectionUtils.isEqualCollection(ids, a.getExecutionContextsForStart())) {
                                        paths = languageParser.getAppPreStop().get(((ApplicationBean) optionalTextObject.get().getKey()).getName());
                                        ids = paths != null ? paths.stream()
                                                .map(s -> executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                        .map(IExecutionContextBean::getId)
                                                        .orElse(null))
                                                .collect(Collectors.toList())
                                                : new ArrayList<>();
                                        if (CollectionUtils.isEqualCollection(ids, a.getExecutionContextsForPreStop())) {
                                            paths = languageParser.getAppPreRemove().get(((ApplicationBean) optionalTextObject.get().getKey()).getName());
                                            ids = paths != null ? paths.stream()
                                                    .map(s -> executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                            .map(IExecutionContextBean::getId)
                                                            .orElse(null))
                                                    .collect(Collectors.toList())
                                                    : new ArrayList<>();
                                            if (CollectionUtils.isEqualCollection(ids, a.getExecutionContextsForPreRemove())) {
                                                paths = languageParser.getAppSystem().get(((ApplicationBean) optionalTextObject.get().getKey()).getName());
                                                ids = paths != null ? paths.stream()
                                                        .map(s -> executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                                .map(IExecutionContextBean::getId)
                                                                .orElse(null))
                                                        .collect(Collectors.toList())
                                                        : new ArrayList<>();
                                                // Reached only when every earlier comparison has
                                                // matched.
                                                if (CollectionUtils.isEqualCollection(ids, a.getExecutionContextsSystem())) {
                                                    checkResult = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The statement is rewritten when the parser saw a change or any check
                        // above failed.
                        if (!checkResult) {
                            StringBuilder sbTmp1 = new StringBuilder();
                            // The rewritten statement carries only the app's own fields. Messages,
                            // change elements and settings are passed as null here, because they
                            // are reconciled by their own callbacks below.
                            addApp(sbTmp1, a, null, null, null, null, null, container);
                            optionalTextObject.get().setStr(sbTmp1.toString());
                        }
                        // Returning false keeps the app out of the returned list, so it is not
                        // printed a second time at the top.
                        return false;
                    });
            // For configurations, the parser's check is extended with a comparison of the
            // application path.
            moduleConfigurationList = languageParser.updateAndGetNewCfg(
                    moduleConfigurationList,
                    (result, v) -> {
                        Optional<LanguageParser.TextObject> optionalTextObject = result.getKey();
                        boolean checkResult = result.getValue();
                        if (optionalTextObject.isEmpty()) return true;
                        if (checkResult) {
                            // A configuration is also rewritten when its application path now
                            // resolves to a different id than the one stored, or to none.
                            String path = languageParser.getCfgAppPath().get(((IModuleConfigurationBean) optionalTextObject.get().getKey()).getName());
                            // A path that no longer resolves gives null, so a configuration that
                            // still has an application gets its statement rewritten.
                            Long appId = path != null
                                    ? applicationService.findByPath(path, null)
                                    .map(ApplicationBean::getId)
                                    .orElse(null)
                                    : null;
                            if (!Objects.equals(appId, v.getApplicationId())) {
                                checkResult = false;
                            }
                        }
                        if (!checkResult) {
                            StringBuilder sbTmp1 = new StringBuilder();
                            // The statement is rewritten without settings, variables or ECs,
                            // because those are handled by their own callbacks.
                            addCfg(sbTmp1, v, null, null, null, null, null, container);
                            optionalTextObject.get().setStr(sbTmp1.toString());
                        }
                        return false;
                    });
            // For settings, the callback receives the configuration with its current settings and
            // the parser's list of (stored statement, check result) pairs.
            moduleConfigurationSettingBeanMap = languageParser.updateAndGetNewCfgSettings(
                    moduleConfigurationSettingBeanMap,
                    (result, e) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = result.getValue();
                        // Keeps the settings that no stored statement names. A setting that is
                        // named has its statement rewritten if the parser's check failed.
                        List<IModuleConfigurationSettingBean> moduleConfigurationSettingBeans
                                = new ArrayList<>(e.getValue())
                                .stream()
                                .filter(s -> lst.stream()
                                        .noneMatch(o -> {
                                            Optional<LanguageParser.TextObject> optionalTextObject = o.getKey();
                                            if (optionalTextObject.isEmpty()) return false;
                                            // The statement's additional key holds the setting
                                            // name.
                                            if (StringUtils.equals(s.getName(), (String) optionalTextObject.get().getAdditionalKey())) {
                                                if (!o.getValue()) {
                                                    StringBuilder sbTmp1 = new StringBuilder();
                                                    // The configuration is named only when the stored
                                                    // statement contained the configuration keyword
                                                    // followed by '=' or ' '. If the setting now equals
                                                    // its module default, addCfgSetting writes nothing
                                                    // and the stored statement becomes empty text.
                                                    addCfgSetting(sbTmp1,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + " =") ? e.getKey() : null,
                                                            s);
                                                    optionalTextObject.get().setStr(sbTmp1.toString());
                                                }
                                                // Matched, so the setting is dropped from the
                                                // leftovers whether or not it was rewritten.
                                                return true;
                                            } else return false;
                                        }))
                                .collect(Collectors.toList());
                        // Settings matched to a stored statement drop out of the list. Only
                        // unmatched ones stay to be printed, and null removes the configuration's
                        // entry when none are left.
                        return !moduleConfigurationSettingBeans.isEmpty()
                                ? Map.entry(e.getKey(), moduleConfigurationSettingBeans)
                                : null;
                    });
            // Variables use the same name matching and rewrite rule as settings.
            moduleConfigurationVariableBeanMap = languageParser.updateAndGetNewCfgVariables(
                    moduleConfigurationVariableBeanMap,
                    (result, e) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = result.getValue();
                        List<IModuleConfigurationVariableBean> moduleConfigurationVariableBeans
                                = new ArrayList<>(e.getValue())
                                .stream()
                                .filter(v -> lst.stream()
                                        .noneMatch(o -> {
                                            Optional<LanguageParser.TextObject> optionalTextObject = o.getKey();
                                            if (optionalTextObject.isEmpty()) return false;
                                            if (StringUtils.equals(v.getName(), (String) optionalTextObject.get().getAdditionalKey())) {
                                                if (!o.getValue()) {
                                                    StringBuilder sbTmp1 = new StringBuilder();
                                                    // The rewrite keeps the configuration field only
                                                    // when the stored statement had it.
                                                    addCfgVariable(sbTmp1,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + " =") ? e.getKey() : null,
                                                            v);
                                                    optionalTextObject.get().setStr(sbTmp1.toString());
                                                }
                                                return true;
                                            } else return false;
                                        }))
                                .collect(Collectors.toList());
                        return !moduleConfigurationVariableBeans.isEmpty()
                                ? Map.entry(e.getKey(), moduleConfigurationVariableBeans)
                                : null;
                    });
            // ECs are matched by name through the additional key, and then get list comparisons as
            // apps do.
            executionContextMap = languageParser.updateAndGetNewEC(
                    executionContextMap,
                    (result, v) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = result.getValue();
                        List<IExecutionContextBean> executionContextBeans
                                = new ArrayList<>(v.getValue())
                                .stream()
                                .filter(ec -> lst.stream()
                                        .noneMatch(o -> {
                                            Optional<LanguageParser.TextObject> optionalTextObject = o.getKey();
                                            // The parser's own result, which the checks below can
                                            // only turn from true to false.
                                            Boolean checkResult = o.getValue();
                                            if (optionalTextObject.isEmpty()) return false;
                                            // ECs are matched by name through the additional key.
                                            // As for apps, the managed EC, managed configuration
                                            // and next EC lists are resolved from paths and
                                            // compared as unordered collections with repeats
                                            // counted.
                                            if (StringUtils.equals(ec.getName(), ((IExecutionContextBean) optionalTextObject.get().getAdditionalKey()).getName())) {
                                                if (checkResult) {
                                                    checkResult = false;
                                                    // The key is the configuration name from the text
                                                    // object's key and the EC name from its additional
                                                    // key.
                                                    List<String> paths = languageParser.getEcManagedEcs().get(Map.entry(
                                                            ((IModuleConfigurationBean) optionalTextObject.get().getKey()).getName(),
                                                            ((IExecutionContextBean) optionalTextObject.get().getAdditionalKey()).getName()));
                                                    List<Long> ids = paths != null
                                                            ? paths.stream()
                                                            .map(s -> executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                                    .map(IExecutionContextBean::getId)
                                                                    .orElse(null))
                                                            .collect(Collectors.toList())
                                                            : new ArrayList<>();
                                                    // A null id entry, coming from a path that no longer
                                                    // resolves, makes the comparison fail.
                                                    if (CollectionUtils.isEqualCollection(ids, ec.getExecutionContextList())) {
                                                        paths = languageParser.getEcManagedCfgs().get(Map.entry(
                                                                ((IModuleConfigurationBean) optionalTextObject.get().getKey()).getName(),
                                                                ((IExecutionContextBean) optionalTextObject.get().getAdditionalKey()).getName()));
                                                        ids = paths != null
                                                                ? paths.stream()
                                                                .map(s -> moduleConfigurationService.findByPath(s.trim(), languageParser.getContainerBean())
                                                                        .map(IIdGet::getId)
                                                                        .orElse(null))
                                                                .collect(Collectors.toList())
                                                                : new ArrayList<>();
                                                        if (CollectionUtils.isEqualCollection(ids, ec.getManagedConfigurationList())) {
                                                            paths = languageParser.getEcNextEcs().get(Map.entry(
                                                                    ((IModuleConfigurationBean) optionalTextObject.get().getKey()).getName(),
                                                                    ((IExecutionContextBean) optionalTextObject.get().getAdditionalKey()).getName()));
                                                            ids = paths != null
                                                                    ? paths.stream()
                                                                    .map(s -> executionContextService.findByPath(s.trim(), languageParser.getContainerBean())
                                                                            .map(IExecutionContextBean::getId)
                                                                            .orElse(null))
                                                                    .collect(Collectors.toList())
                                                                    : new ArrayList<>();
                                                            if (CollectionUtils.isEqualCollection(ids, ec.getNextExecutionContextList())) {
                                                                checkResult = true;
                                                            }
                                                        }
                                                    }
                                                }
                                                // The statement is rewritten without sources and
                                                // filters, which are reconciled in their own
                                                // callbacks.
                                                if (!checkResult) {
                                                    StringBuilder sbTmp1 = new StringBuilder();
                                                    // The same nested-or-standalone detection as for
                                                    // settings. Here only the configuration word is
                                                    // checked.
                                                    addEc(sbTmp1,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + " =") ? v.getKey() : null,
                                                            ec,
                                                            null,
                                                            null,
                                                            container);
                                                    optionalTextObject.get().setStr(sbTmp1.toString());
                                                }
                                                return true;
                                            } else return false;
                                        }))
                                .collect(Collectors.toList());
                        // Returns the configuration's leftover ECs, or null so that its entry is
                        // dropped.
                        return !executionContextBeans.isEmpty()
                                ? Map.entry(v.getKey(), executionContextBeans)
                                : null;
                    });
            // The key function turns a parent key into text. Null becomes "", as for the EC's top
            // level in executeCommands, and any other parent becomes its genPathSimple path.
            contextSourceMap = languageParser.updateAndGetNewCS(
                    contextSourceMap,
                    cs -> cs == null ? "" : contextSourceService.genPathSimple(cs),
                    (result, e) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = result.getValue();
                        // Each entry pairs a source's path with the source. Matching compares that
                        // path with the statement's additional key.
                        List<IContextSourceBean> contextSourceBeans
                                = new ArrayList<>(e.getValue().getValue())
                                .stream()
                                .filter(csWithPath -> lst.stream()
                                        .noneMatch(o -> {
                                            Optional<LanguageParser.TextObject> optionalTextObject = o.getKey();
                                            if (optionalTextObject.isEmpty()) return false;
                                            // The stored statement at the same position path is
                                            // treated as describing this source.
                                            if (StringUtils.equals(csWithPath.getKey(), (String) optionalTextObject.get().getAdditionalKey())) {
                                                boolean checkResult = o.getValue();
                                                if (checkResult) {
                                                    // The stored text holds the source as a path. It is
                                                    // resolved again and compared with the object the
                                                    // current source points to, so a source redirected
                                                    // elsewhere gets its statement rewritten even if the
                                                    // parser saw no change.
                                                    Object source = getSource(
                                                            csWithPath.getValue().getSourceType(),
                                                            languageParser.getContextSourcesSourceSrc()
                                                                    .get(
                                                                            Map.entry(
                                                                                    Map.entry(
                                                                                            result.getKey().getKey().getName(),
                                                                                            result.getKey().getValue().getName()
                                                                                    ),
                                                                                    csWithPath.getKey()
                                                                            )
                                                                    ),
                                                            languageParser.getContainerBean()
                                                    );
                                                    // Compared with what contextSourceService.getSource
                                                    // returns for the current source in this EC.
                                                    if (!Objects.equals(source,
                                                            contextSourceService.getSource(csWithPath.getValue(), e.getValue().getKey())
                                                    )) {
                                                        checkResult = false;
                                                    }
                                                }
                                                // Rewritten when the parser saw a change or the
                                                // resolved reference differs.
                                                if (!checkResult) {
                                                    StringBuilder sbTmp1 = new StringBuilder();
                                                    // Sources can be standalone with respect to both the
                                                    // configuration and the EC. Each one is detected
                                                    // separately, so the rewrite keeps whichever names
                                                    // the stored statement had.
                                                    addCs(sbTmp1,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + " =") ? e.getKey() : null,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_EXECUTION_CONTEXT.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_EXECUTION_CONTEXT.getWord() + " =") ? e.getValue().getKey() : null,
                                                            csWithPath.getValue(),
                                                            null,
                                                            null,
                                                            container);
                                                    // The new text replaces the old statement at its
                                                    // place in the stored script.
                                                    optionalTextObject.get().setStr(sbTmp1.toString());
                                                }
                                                return true;
                                            } else return false;
                                        }))
                                .map(Map.Entry::getValue).collect(Collectors.toList());

                        // Returns (EC, leftover sources), or null when every source was matched.
                        return !contextSourceBeans.isEmpty()
                                ? Map.entry(e.getValue().getKey(), contextSourceBeans)
                                : null;
                    });
            // Filters are paired by position within each source.
            sourceFilterMap = languageParser.updateAndGetNewSF(
                    sourceFilterMap,
                    contextSourceService::genPathSimple,
                    (result, e) -> {
                        // A copy of the parser's pairs, indexed in step with the current filters.
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = new ArrayList<>(result.getValue());
                        // Filters have no names. The i-th stored statement is paired with the i-th
                        // current filter of the same source. A pair with no stored text, or with
                        // no filter, stays in the result and is printed later.
                        List<ISourceFilterBean> resultLst
                                = IntStream.range(0, lst.size())
                                .mapToObj(i -> Map.entry(i, new AbstractMap.SimpleEntry<>(
                                        e.getValue().getValue().getValue().get(i),
                                        lst.get(i)
                                )))
                                .filter(e4 -> {
                                    Optional<LanguageParser.TextObject> optionalTextObject = e4.getValue().getValue().getKey();
                                    if (optionalTextObject.isEmpty() || e4.getValue().getKey() == null) return true;
                                    // Both sides exist here, so only the parser's check decides.
                                    boolean checkResult = e4.getValue().getValue().getValue();
                                    if (!checkResult) {
                                        StringBuilder sbTmp1 = new StringBuilder();
                                        // The configuration, EC and source fields are each written
                                        // only when the stored statement had them.
                                        addSf(sbTmp1,
                                                optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + "=")
                                                        || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_MODULE_CONFIGURATION.getWord() + " =") ? e.getKey() : null,
                                                optionalTextObject.get().getStr().contains(" " + FsmState.STATE_EXECUTION_CONTEXT.getWord() + "=")
                                                        || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_EXECUTION_CONTEXT.getWord() + " =") ? e.getValue().getKey() : null,
                                                optionalTextObject.get().getStr().contains(" " + FsmState.STATE_CONTEXT_SOURCE.getWord() + "=")
                                                        || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_CONTEXT_SOURCE.getWord() + " =") ? e.getValue().getValue().getKey() : null,
                                                e4.getValue().getKey());
                                        optionalTextObject.get().setStr(sbTmp1.toString());
                                    }
                                    // Matched filters are dropped from the leftovers, whether
                                    // rewritten or not.
                                    return false;
                                })
                                .map(e4 -> e4.getValue().getKey())
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                        // Returns the source's leftover filters, or null when none are left.
                        return !resultLst.isEmpty()
                                ? Map.entry(e.getValue().getValue().getKey(), resultLst)
                                : null;
                    });
            // Description messages are matched by locale.
            appDescriptionMap = languageParser.updateAndGetNewAppDesc(
                    appDescriptionMap,
                    (result, e) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = new ArrayList<>(result.getValue());
                        List<MessageBean> resultLst = new ArrayList<>(e.getValue()).stream()
                                .filter(v -> lst.stream()
                                        .noneMatch(o -> {
                                            Optional<LanguageParser.TextObject> optionalTextObject = o.getKey();
                                            if (optionalTextObject.isEmpty()) return false;
                                            // For application messages the locale sits at index 1
                                            // of the additional key list. Messages are matched by
                                            // locale, so each app has at most one description line
                                            // per locale in the stored text.
                                            if (StringUtils.equals(v.getLocale(), (String) ((List) optionalTextObject.get().getAdditionalKey()).get(1))) {
                                                // Rewritten only when the parser's check failed. No
                                                // extra comparison is made for messages.
                                                if (!o.getValue()) {
                                                    StringBuilder sbTmp1 = new StringBuilder();
                                                    // Rewritten with the app field only when the stored
                                                    // statement had it, and never with a setting.
                                                    addMessage(sbTmp1, MsgType.APPLICATION_DESCRIPTION,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + " =") ? e.getKey() : null,
                                                            null,
                                                            v);
                                                    optionalTextObject.get().setStr(sbTmp1.toString());
                                                }
                                                return true;
                                            } else return false;
                                        }))
                                .collect(Collectors.toList());
                        // Returns the app's leftover messages, or null when none are left.
                        return !resultLst.isEmpty() ? Map.entry(e.getKey(), resultLst) : null;
                    });
            appCopyrightMap = languageParser.updateAndGetNewAppCopyright(
                    appCopyrightMap,
                    (result, e) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = new ArrayList<>(result.getValue());
                        List<MessageBean> resultLst = new ArrayList<>(e.getValue()).stream()
                                .filter(v -> lst.stream()
                                        .noneMatch(o -> {
                                            Optional<LanguageParser.TextObject> optionalTextObject = o.getKey();
                                            if (optionalTextObject.isEmpty()) return false;
                                            if (StringUtils.equals(v.getLocale(), (String) ((List) optionalTextObject.get().getAdditionalKey()).get(1))) {
                                                if (!o.getValue()) {
                                                    StringBuilder sbTmp1 = new StringBuilder();
                                                    addMessage(sbTmp1, MsgType.APPLICATION_LICENSE,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + " =") ? e.getKey() : null,
                                                            null,
                                                            v);
                                                    optionalTextObject.get().setStr(sbTmp1.toString());
                                                }
                                                return true;
                                            } else return false;
                                        }))
                                .collect(Collectors.toList());
                        return !resultLst.isEmpty() ? Map.entry(e.getKey(), resultLst) : null;
                    });
            // Change elements are paired by position within each app.
            applicationChangeElementMap = languageParser.updateAndGetNewAppCE(
                    applicationChangeElementMap,
                    (result, e) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = new ArrayList<>(result.getValue());
                        // Change elements are paired by position, like filters. Index i also
                        // selects the stored target path and value under the key (app name, i).
                        List<ApplicationChangeElementBean> resultLst
                                = IntStream.range(0, lst.size())
                                .mapToObj(i -> Map.entry(i, new AbstractMap.SimpleEntry<>(
                                        e.getValue().get(i),
                                        lst.get(i)
                                )))
                                .filter(e4 -> {
                                    Optional<LanguageParser.TextObject> optionalTextObject = e4.getValue().getValue().getKey();
                                    if (optionalTextObject.isEmpty() || e4.getValue().getKey() == null) return true;
                                    boolean checkResult = e4.getValue().getValue().getValue();
                                    if (checkResult) {
                                        // The current element at position i.
                                        ApplicationChangeElementBean obj = e4.getValue().getKey();
                                        // The target and value are resolved again from the stored
                                        // paths and compared with the persisted ids. A moved
                                        // target or changed value forces a rewrite even when the
                                        // parser saw no change.
                                        Map.Entry<Long, String> ceTargetAndValue = getCETargetAndValue(
                                                languageParser,
                                                obj,
                                                languageParser.getChangeElementTargetPath().get(
                                                        Map.entry(result.getKey().getName(), e4.getKey())
                                                ),
                                                languageParser.getChangeElementValue().get(
                                                        Map.entry(result.getKey().getName(), e4.getKey())
                                                ));
                                        // Both the target id and the stored value text must equal
                                        // the freshly resolved ones. Example: a stored SOURCES
                                        // value "EC=42" whose path now resolves to EC 43 gives
                                        // "EC=43", which forces a rewrite.
                                        if (!Objects.equals(obj.getTargetId(), ceTargetAndValue.getKey())
                                                || !Objects.equals(obj.getValue(), ceTargetAndValue.getValue()))
                                            checkResult = false;
                                    }
                                    if (!checkResult) {
                                        StringBuilder sbTmp1 = new StringBuilder();
                                        // When the rewrite fails inside addAppCEInner, the failure
                                        // is logged and the stored statement becomes empty text.
                                        addAppCE(sbTmp1,
                                                optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + "=")
                                                        || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + " =") ? e.getKey() : null,
                                                e4.getValue().getKey(),
                                                container);
                                        optionalTextObject.get().setStr(sbTmp1.toString());
                                    }
                                    return false;
                                })
                                .map(e4 -> e4.getValue().getKey())
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                        return !resultLst.isEmpty()
                                ? Map.entry(e.getKey(), resultLst)
                                : null;
                    });
            // Settings are matched by name.
            applicationSettingMap = languageParser.updateAndGetNewAppSetting(
                    applicationSettingMap,
                    (result, e) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = new ArrayList<>(result.getValue());
                        List<ApplicationSettingBean> resultLst
                                = new ArrayList<>(e.getValue())
                                .stream()
                                .filter(s -> lst.stream()
                                        .noneMatch(o -> {
                                            Optional<LanguageParser.TextObject> optionalTextObject = o.getKey();
                                            Boolean checkResult = o.getValue();
                                            if (optionalTextObject.isEmpty()) return false;
                                            // The additional key is the parsed setting, and its
                                            // name is compared.
                                            if (StringUtils.equals(s.getName(), ((ApplicationSettingBean) optionalTextObject.get().getAdditionalKey()).getName())) {
                                                if (checkResult) {
                                                    // Set to false, and set to true again only when all
                                                    // four ids match below.
                                                    checkResult = false;
                                                    // The setting path is resolved according to the
                                                    // setting's type, and only the matching id may be
                                                    // non-null. The EC-for-exec path is then checked as
                                                    // well. All four ids must equal the stored ones for
                                                    // the text to be kept.
                                                    String path = languageParser.getAppSettingPath()
                                                            .computeIfAbsent(e.getKey().getName(), k -> new HashMap<>())
                                                            .get(((ApplicationSettingBean) optionalTextObject.get().getAdditionalKey()).getName());
                                                    Long idS = null;
                                                    Long idV = null;
                                                    Long idC = null;
                                                    // The type comes from the current setting, and only
                                                    // the id for that type is resolved.
                                                    switch (s.getType()) {
                                                        case SETTING:
                                                            idS = path != null
                                                                    ? moduleConfigurationSettingService.findByPath(path, languageParser.getContainerBean())
                                                                    .map(IModuleConfigurationSettingBean::getId)
                                                                    .orElse(null)
                                                                    : null;
                                                            break;
                                                        case VARIABLE:
                                                            idV = path != null
                                                                    ? moduleConfigurationVariableService.findByPath(path, languageParser.getContainerBean())
                                                                    .map(IModuleConfigurationVariableBean::getId)
                                                                    .orElse(null)
                                                                    : null;
                                                            break;
                                                        case WORK_DIRECTORY:
                                                            idC = path != null
                                                                    ? moduleConfigurationService.findByPath(path, languageParser.getContainerBean())
                                                                    .map(IIdGet::getId)
                                                                    .orElse(null)
                                                                    : null;
                                                            break;
                                                    }
                                                    // Each of the three ids must match, which includes a
                                                    // null matching a null for the types that are not
                                                    // resolved.
                                                    if (Objects.equals(idS, s.getSettingId())
                                                            && Objects.equals(idV, s.getVariableId())
                                                            && Objects.equals(idC, s.getConfigurationId())) {
                                                        path = languageParser.getAppSettingEcForExecPath()
                                                                .computeIfAbsent(e.getKey().getName(), k -> new HashMap<>())
                                                                .get(((ApplicationSettingBean) optionalTextObject.get().getAdditionalKey()).getName());
                                                        Long id = path != null
                                                                ? executionContextService.findByPath(path, languageParser.getContainerBean())
                                                                .map(IExecutionContextBean::getId)
                                                                .orElse(null)
                                                                : null;
                                                        // The EC-for-exec id is the last comparison.
                                                        if (Objects.equals(id, s.getEcForExecId())) {
                                                            checkResult = true;
                                                        }
                                                    }
                                                }
                                                if (!checkResult) {
                                                    StringBuilder sbTmp1 = new StringBuilder();
                                                    // Descriptions are not passed here, because they are
                                                    // reconciled in the next callback.
                                                    addAppSetting(sbTmp1,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + " =") ? e.getKey() : null,
                                                            s,
                                                            null,
                                                            container);
                                                    optionalTextObject.get().setStr(sbTmp1.toString());
                                                }
                                                return true;
                                            } else return false;
                                        }))
                                .collect(Collectors.toList());
                        return !resultLst.isEmpty()
                                ? Map.entry(e.getKey(), resultLst)
                                : null;
                    });
            // For setting descriptions, the map entry's key pairs the app with the setting.
            appSettingDescriptionMap = languageParser.updateAndGetNewAppSettingDesc(
                    appSettingDescriptionMap,
                    (result, e) -> {
                        List<Map.Entry<Optional<LanguageParser.TextObject>, Boolean>> lst = new ArrayList<>(result.getValue());
                        List<MessageBean> list = e.getValue().stream()
                                .filter(v -> lst.stream()
                                        .noneMatch(o -> {
                                            Optional<LanguageParser.TextObject> optionalTextObject = o.getKey();
                                            if (optionalTextObject.isEmpty()) return false;
                                            // For setting descriptions the locale is at index 2 of
                                            // the additional key list, one further than for app
                                            // messages, and the setting passed on comes from the
                                            // key pair.
                                            if (StringUtils.equals(v.getLocale(), (String) ((List) optionalTextObject.get().getAdditionalKey()).get(2))) {
                                                // Rewritten only when the parser's check failed.
                                                if (!o.getValue()) {
                                                    StringBuilder sbTmp1 = new StringBuilder();
                                                    // The app is named only when the stored statement
                                                    // did so, and the setting comes from the entry's key
                                                    // pair.
                                                    addMessage(sbTmp1,
                                                            MsgType.APPLICATION_SETTING_DESCRIPTION,
                                                            optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + "=")
                                                                    || optionalTextObject.get().getStr().contains(" " + FsmState.STATE_APPLICATION.getWord() + " =") ? e.getKey().getKey() : null,
                                                            e.getKey().getValue(),
                                                            v);
                                                    optionalTextObject.get().setStr(sbTmp1.toString());
                                                }
                                                return true;
                                            } else return false;
                                        }))
                                .collect(Collectors.toList());
                        // Returns the setting's leftover messages, or null when none are left.
                        return !list.isEmpty() ? Map.entry(e.getKey(), list) : null;
                    });


            // Each text object may end with a newline. That newline is stripped because joining
            // adds one between objects, which would otherwise leave blank lines. Example: "a;\n"
            // and "b;\n" join to "a;\nb;", and the append below restores the final newline.
            sb.append(languageParser.getParsedText().stream()
                    .map(LanguageParser.TextObject::getStr)
                    .map(s -> s.endsWith("\n")
                            ? s.substring(0, s.length() - 1)
                            : s)
                    .collect(Collectors.joining("\n")));
            // Adds the final newline after the joined text. Apps and containers are later inserted
            // in front of all of it.
            sb.append("\n");
        }
        // Collects apps and containers, and is inserted at the front of sb once complete.
        StringBuilder sbTmp = new StringBuilder();
        // These copies exist only because the maps were reassigned in the block above, and a
        // lambda may capture only effectively final locals. They point to the same map objects, so
        // the removals made through them shrink the maps used by the loops at the end.
        Map<ApplicationBean, List<MessageBean>> appCopyrightMapTmp = appCopyrightMap;
        Map<ApplicationBean, List<MessageBean>> appDescriptionMapTmp = appDescriptionMap;
        Map<ApplicationBean, List<ApplicationChangeElementBean>> applicationChangeElementMapTmp = applicationChangeElementMap;
        Map<ApplicationBean, List<ApplicationSettingBean>> applicationSettingMapTmp = applicationSettingMap;
        Map<ApplicationBean, Map<ApplicationSettingBean, List<MessageBean>>> appSettingDescriptionMapTmp = appSettingDescriptionMap;
        // Each app takes its own entries out of the per-app maps as it is printed. The loops from
        // 1841 on therefore print only entries whose app was not printed here, and they print them
        // as standalone statements naming the app.
        applicationBeans.forEach(a -> {
            // Each map hands over and loses this app's entry. A map without an entry for the app
            // gives null, and addApp then prints nothing for that part.
            addApp(sbTmp,
                    a,
                    appCopyrightMapTmp.remove(a),
                    appDescriptionMapTmp.remove(a),
                    applicationChangeElementMapTmp.remove(a),
                    applicationSettingMapTmp.remove(a),
                    appSettingDescriptionMapTmp.remove(a),
                    container);
            // Adds an empty line after each app and its nested statements, since the last
            // statement already ends with a newline.
            sbTmp.append('\n');
        });
        // Containers follow the apps in the front block.
        containerBeans.forEach(c -> {
            addContainer(sbTmp, c);
            sbTmp.append('\n');
        });
        // Apps and containers gathered in sbTmp go in front of everything already in sb, that is,
        // before the re-emitted stored script. Configurations and all leftover statements below
        // are appended after it.
        sb.insert(0, sbTmp);
        // Final copies of the configuration maps, for the same lambda reason as the app copies
        // above.
        Map<IModuleConfigurationBean, List<IExecutionContextBean>> executionContextMapTmp = executionContextMap;
        Map<IModuleConfigurationBean, Map<IExecutionContextBean, Map<IContextSourceBean, List<IContextSourceBean>>>> contextSourceMapTmp = contextSourceMap;
        Map<IModuleConfigurationBean, List<IModuleConfigurationSettingBean>> moduleConfigurationSettingBeanMapTmp = moduleConfigurationSettingBeanMap;
        Map<IModuleConfigurationBean, List<IModuleConfigurationVariableBean>> moduleConfigurationVariableBeanMapTmp = moduleConfigurationVariableBeanMap;
        Map<IModuleConfigurationBean, Map<IExecutionContextBean, Map<IContextSourceBean, List<ISourceFilterBean>>>> sourceFilterMapTmp = sourceFilterMap;
        // Same scheme as for apps: a configuration printed here takes its settings, variables,
        // ECs, sources and filters out of the maps. The loops from 1818 on then print only
        // children of configurations that stayed in the stored text, each naming its
        // configuration.
        moduleConfigurationList.forEach(c -> {
            // Configurations without a stored statement are appended after the stored text, with
            // their children nested.
            addCfg(sb,
                    c,
                    moduleConfigurationSettingBeanMapTmp.remove(c),
                    moduleConfigurationVariableBeanMapTmp.remove(c),
                    executionContextMapTmp.remove(c),
                    contextSourceMapTmp.remove(c),
                    sourceFilterMapTmp.remove(c),
                    container);
            sb.append('\n');
        });
        // Leftover settings belong to configurations that kept their stored statement, so each one
        // names its configuration.
        moduleConfigurationSettingBeanMap.forEach((k, v) -> {
            v.forEach(s -> addCfgSetting(sb, k, s));
        });
        // Leftover variables are printed the same way, each naming its configuration.
        moduleConfigurationVariableBeanMap.forEach((k, v) -> {
            v.forEach(var -> addCfgVariable(sb, k, var));
        });
        // Printed with null maps, so each EC statement stands alone without its sources.
        executionContextMap.forEach((k, v) -> {
            v.forEach(ec -> addEc(sb, k, ec, null, null, container));
        });
        // v2 maps each parent source (null for the EC's top level) to its children. Each leftover
        // source is printed alone with its configuration and EC named and null child maps, so its
        // children are not repeated through it. They are printed from their own list in v2.
        contextSourceMap.forEach((k, v) -> {
            v.forEach((k2, v2) -> {
                v2.forEach((k3, v3) -> {
                    v3.forEach(k4 -> addCs(sb, k, k2, k4, null, null, container));
                });
            });
        });
        // Leftover filters name their configuration, EC and source, because they are printed away
        // from their source.
        sourceFilterMap.forEach((k, v) -> {
            v.forEach((k2, v2) -> {
                v2.forEach((k3, v3) -> {
                    v3.forEach(k4 -> addSf(sb, k, k2, k3, k4));
                });
            });
        });
        appCopyrightMap.forEach((k, v) -> {
            v.forEach(m -> addMessage(sb, MsgType.APPLICATION_LICENSE, k, null, m));
        });
        appDescriptionMap.forEach((k, v) -> {
            v.forEach(m -> addMessage(sb, MsgType.APPLICATION_DESCRIPTION, k, null, m));
        });
        // Leftover change elements name their app. A change element that cannot be resolved is
        // logged and skipped.
        applicationChangeElementMap.forEach((k, v) -> {
            v.forEach(ace -> addAppCE(sb, k, ace, container));
        });
        applicationSettingMap.forEach((k, v) -> {
            // The description lookup goes through the Tmp map, from which apps printed at the top
            // were already removed. computeIfAbsent covers apps that have no entry left there.
            v.forEach(s -> addAppSetting(sb, k, s, appSettingDescriptionMapTmp.computeIfAbsent(k, k2 -> new HashMap<>()).get(s), container));
        });
        return sb.toString();
    }

    /**
     * Writes a container statement: the keyword, the quoted name, and enable unless it is true.
     */
    private void addContainer(StringBuilder sb, IContainerBean containerBean) {
        sb.append(FsmState.STATE_CONTAINER.getWord());
        sb.append(" ");
        addKeyValuePair(sb, FsmState.CONTAINER_FIELD_NAME.getWord(),
                containerBean.getName(), null);
        addKeyValuePair(sb, FsmState.CONTAINER_FIELD_ENABLE.getWord(),
                containerBean.getEnable(), true);
        addElementEnd(sb);
    }

    /**
     * Prints the app statement and, when given, its messages, change elements and settings as
     * statements nested after it, without the app field.
     */
    private void addApp(
            StringBuilder sb,
            ApplicationBean applicationBean,
            List<MessageBean> appCopyrights,
            List<MessageBean> appDescriptions,
            List<ApplicationChangeElementBean> applicationChangeElements,
            List<ApplicationSettingBean> applicationSettings,
            Map<ApplicationSettingBean, List<MessageBean>> appSettingDescriptions,
            IContainerBean rootContainer) {
        sb.append(FsmState.STATE_APPLICATION.getWord());
        sb.append(" ");
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_NAME.getWord(),
                applicationBean.getName(), null);
        // Fields equal to their default are left out: version "1.0.0", OS and arch ANY,
        // thread-safe and auto-start false, and enable true.
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_VER.getWord(),
                applicationBean.getVer(), "1.0.0");
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_OS.getWord(),
                applicationBean.getOs().name(), OsType.ANY.name());
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_ARCH.getWord(),
                applicationBean.getArch().name(), ArchType.ANY.name());
        // The parent is printed as a path; get() throws if the parent id no longer loads.
        if (applicationBean.getParentId() != null)
            addKeyValuePair(sb, FsmState.APPLICATION_FIELD_PARENT.getWord(),
                    applicationService.genPath(applicationService.findOne(applicationBean.getParentId()).get()), null);
        // Author, contacts, homepage and categories have no default, so they are left out only
        // when null or empty.
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_AUTHOR.getWord(),
                applicationBean.getAuthor(), null);
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_CONTACTS.getWord(),
                applicationBean.getContacts(), null);
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_HOMEPAGE.getWord(),
                applicationBean.getHomePage(), null);
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_CATEGORIES.getWord(),
                applicationBean.getCategories(), null);
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_THREADSAFE.getWord(),
                applicationBean.getThreadSafe(), false);
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_AUTOSTARTUP.getWord(),
                applicationBean.getAutoStartUp(), false);
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_ENABLE.getWord(),
                applicationBean.getEnable(), true);
        // Each lifecycle id must still load, because get() throws otherwise. addEc, by contrast,
        // skips ids that no longer load.
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_FOR_POST_INSTALL.getWord(),
                applicationBean.getExecutionContextsForPostInstall().stream()
                        .map(id -> executionContextService.findOne(id).get())
                        .map(ec -> executionContextService.genPath(ec, rootContainer, false))
                        .collect(Collectors.toList()));
        // Each lifecycle list is written as paths relative to rootContainer, as one brace field,
        // and is left out when empty.
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_FOR_START.getWord(),
                applicationBean.getExecutionContextsForStart().stream()
                        .map(id -> executionContextService.findOne(id).get())
                        .map(ec -> executionContextService.genPath(ec, rootContainer, false))
                        .collect(Collectors.toList()));
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_FOR_PRE_STOP.getWord(),
                applicationBean.getExecutionContextsForPreStop().stream()
                        .map(id -> executionContextService.findOne(id).get())
                        .map(ec -> executionContextService.genPath(ec, rootContainer, false))
                        .collect(Collectors.toList()));
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_FOR_PRE_REMOVE.getWord(),
                applicationBean.getExecutionContextsForPreRemove().stream()
                        .map(id -> executionContextService.findOne(id).get())
                        .map(ec -> executionContextService.genPath(ec, rootContainer, false))
                        .collect(Collectors.toList()));
        addKeyValuePair(sb, FsmState.APPLICATION_FIELD_SYSTEM.getWord(),
                applicationBean.getExecutionContextsSystem().stream()
                        .map(id -> executionContextService.findOne(id).get())
                        .map(ec -> executionContextService.genPath(ec, rootContainer, false))
                        .collect(Collectors.toList()));
        // The app statement is closed before its nested statements. Those follow without the app
        // field, so they belong to the app just printed.
        addElementEnd(sb);
        if (appCopyrights != null)
            appCopyrights.forEach(m -> addMessage(sb, MsgType.APPLICATION_LICENSE, null, null, m));
        if (appDescriptions != null)
            appDescriptions.forEach(m -> addMessage(sb, MsgType.APPLICATION_DESCRIPTION, null, null, m));
        if (applicationChangeElements != null)
            applicationChangeElements.forEach(ace -> addAppCE(sb, null, ace, rootContainer));
        if (applicationSettings != null)
            applicationSettings.forEach(s -> addAppSetting(sb, null, s,
                    appSettingDescriptions != null ? appSettingDescriptions.get(s) : null, rootContainer));
    }

    /**
     * Writes a configuration statement followed, when given, by its settings, variables and ECs
     * nested after it. Each EC carries its own sources and filters.
     */
    private void addCfg(
            StringBuilder sb,
            IModuleConfigurationBean moduleConfiguration,
            List<IModuleConfigurationSettingBean> moduleConfigurationSettingBeans,
            List<IModuleConfigurationVariableBean> moduleConfigurationVariableBeans,
            List<IExecutionContextBean> executionContextBeans,
            Map<IExecutionContextBean, Map<IContextSourceBean, List<IContextSourceBean>>> contextSourceBeans,
            Map<IExecutionContextBean, Map<IContextSourceBean, List<ISourceFilterBean>>> sourceFilters,
            IContainerBean rootContainer) {
        sb.append(FsmState.STATE_MODULE_CONFIGURATION.getWord());
        sb.append(" ");
        // Module name and configuration name have no default, so they are written unless empty.
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_MODULE_DEFINITION.getWord(),
                moduleConfiguration.getModuleName(), null);
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_NAME.getWord(),
                moduleConfiguration.getName(), null);
        if (moduleConfiguration.getApplicationId() != null)
            addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_APPLICATION.getWord(),
                    applicationService.genPath(applicationService.findOne(moduleConfiguration.getApplicationId()).get()), null);
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_DESCRIPTION.getWord(),
                moduleConfiguration.getDescription(), null);
        // The L suffix makes these defaults Long, so they suppress the field only when the getter
        // also returns a Long.
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_DATA_SAVE_PERIOD.getWord(),
                moduleConfiguration.getDataSavePeriod(), 0L);
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_BUFFER_SIZE.getWord(),
                moduleConfiguration.getBufferSize(), 0L);
        // Thread buffer size defaults to 1, unlike the other two sizes.
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_THREAD_BUFFER_SIZE.getWord(),
                moduleConfiguration.getThreadBufferSize(), 1L);
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_GENERATE_SYSTEM_DATA.getWord(),
                moduleConfiguration.getGenerateSystemData(), false);
        // The logger type is left out when INFO, and logging of errors when true.
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_LOGGER_TYPE.getWord(),
                moduleConfiguration.getLoggerType().name(), LoggerType.INFO.name());
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_LOG_ERRORS.getWord(),
                moduleConfiguration.getLogErrors(), true);
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_FIELD_ENABLE.getWord(),
                moduleConfiguration.getEnable(), true);
        addElementEnd(sb);
        // Settings and variables are written nested, without the configuration field.
        if (moduleConfigurationSettingBeans != null)
            moduleConfigurationSettingBeans.forEach(s -> addCfgSetting(sb, null, s));
        if (moduleConfigurationVariableBeans != null)
            moduleConfigurationVariableBeans.forEach(v -> addCfgVariable(sb, null, v));
        // contextSourceBeans and sourceFilters are looked up without a null check, so callers
        // passing executionContextBeans also pass both maps.
        if (executionContextBeans != null)
            executionContextBeans.forEach(ec -> addEc(sb, null, ec,
                    contextSourceBeans.get(ec),
                    sourceFilters.get(ec),
                    rootContainer));
    }

    /**
     * Writes a module setting statement, or nothing at all when the stored value equals its
     * definition's default.
     */
    private void addCfgSetting(StringBuilder sb, IModuleConfigurationBean moduleConfiguration,
                               IModuleConfigurationSettingBean moduleConfigurationSettingBean) {
        // A setting whose value equals its module definition default is not printed.
        if (moduleConfigurationSettingServiceLocal
                .findOneDAO(moduleConfigurationSettingBean.getId())
                .filter(s -> ValueUtils.isEqualValues(s.getDefaultSetting(), moduleConfigurationSettingBean))
                .isPresent())
            return;
        sb.append(FsmState.STATE_MODULE_CONFIGURATION_SETTING.getWord());
        sb.append(" ");
        // The configuration is named only in a standalone statement.
        if (moduleConfiguration != null)
            addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_SETTING_FIELD_CONFIGURATION.getWord(),
                    moduleConfiguration.getName(), null);
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_SETTING_FIELD_NAME.getWord(),
                moduleConfigurationSettingBean.getName(), null);
        // The value is turned into text according to the setting's type and quoted like any
        // string. A long text that is entirely base64 is written empty by addKeyValuePair.
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_SETTING_FIELD_VALUE.getWord(),
                ValueUtils.createStringFromObjectVariable(moduleConfigurationSettingBean.getType(), moduleConfigurationSettingBean.getValue()), null);
        addElementEnd(sb);
    }

    /**
     * Writes a module variable statement. Unlike settings, variables are written whatever their
     * value is.
     */
    private void addCfgVariable(StringBuilder sb, IModuleConfigurationBean moduleConfiguration,
                                IModuleConfigurationVariableBean moduleConfigurationVariableBean) {
        sb.append(FsmState.STATE_MODULE_CONFIGURATION_VARIABLE.getWord());
        sb.append(" ");
        if (moduleConfiguration != null)
            addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_CONFIGURATION.getWord(),
                    moduleConfiguration.getName(), null);
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_NAME.getWord(),
                moduleConfigurationVariableBean.getName(), null);
        // The type is left out when INTEGER.
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_TYPE.getWord(),
                moduleConfigurationVariableBean.getType().name(), ValueType.INTEGER.name());
        addKeyValuePair(sb, FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_VALUE.getWord(),
                ValueUtils.createStringFromObjectVariable(moduleConfigurationVariableBean.getType(), moduleConfigurationVariableBean.getValue()), null);
        addElementEnd(sb);
    }

    /**
     * Ends one statement. Each statement writer here calls it once per statement it writes, after
     * its last field and before any statements nested under it.
     */
    private void addElementEnd(StringBuilder sb) {
        // Every statement starts with its keyword and a space, and every field writer ends with a
        // space. So the last character here is always a space. It is overwritten with the first
        // character of INPUT_DELIMITER and a newline ends the statement. Example: `container
        // name="a" ` becomes `container name="a";`. If no field was written, the space after the
        // keyword is the one replaced.
        sb.delete(sb.length() - 1, sb.length());
        sb.append(INPUT_DELIMITER.charAt(0));
        sb.append('\n');
    }

    /**
     * Prints the EC and then its top-level sources, nested. Only fields that differ from their
     * defaults appear, so reading the output back relies on the same defaults.
     */
    private void addEc(StringBuilder sb, IModuleConfigurationBean moduleConfiguration,
                       IExecutionContextBean executionContext,
                       Map<IContextSourceBean, List<IContextSourceBean>> contextSourceBeans,
                       Map<IContextSourceBean, List<ISourceFilterBean>> sourceFilters,
                       IContainerBean rootContainer) {
        // The configuration field is written only in a standalone statement.
        sb.append(FsmState.STATE_EXECUTION_CONTEXT.getWord());
        sb.append(" ");
        if (moduleConfiguration != null)
            addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_CONFIGURATION.getWord(),
                    moduleConfiguration.getName(), null);
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_NAME.getWord(),
                executionContext.getName(), null);
        // Left out at their defaults: type "default", max work interval -1, trigger ON_DEMAND,
        // system trigger interval 1, logger INHERITED and enable true.
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_TYPE.getWord(),
                executionContext.getType(), "default");
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_MAX_WORK_INTERVAL.getWord(),
                executionContext.getMaxWorkInterval(), -1);
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_TRIGGER_TYPE.getWord(),
                executionContext.getTriggerType().name(), TriggerType.ON_DEMAND.name());
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_SYSTEM_TRIGGER_INTERVAL.getWord(),
                executionContext.getSystemTriggerInterval(), 1);
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_LOGGER_TYPE.getWord(),
                executionContext.getLoggerType().name(), LoggerType.INHERITED.name());
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_ENABLE.getWord(),
                executionContext.getEnable(), true);
        // Ids that no longer load are skipped, so a dangling reference does not stop printing.
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_MANAGED_EXECUTION_CONTEXTS.getWord(),
                executionContext.getExecutionContextList().stream()
                        .flatMap(id -> executionContextService.findOne(id).stream())
                        .map(ec2 -> executionContextService.genPath(ec2, rootContainer, false))
                        .collect(Collectors.toList()));
        // Configuration ids that no longer load are skipped, as for ECs.
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_MANAGED_CONFIGURATIONS.getWord(),
                executionContext.getManagedConfigurationList().stream()
                        .flatMap(id -> moduleConfigurationService.findOne(id).stream())
                        .map(c -> moduleConfigurationService.genPath(c, rootContainer))
                        .collect(Collectors.toList()));
        addKeyValuePair(sb, FsmState.EXECUTION_CONTEXT_FIELD_NEXT_EXECUTION_CONTEXT_LIST.getWord(),
                executionContext.getNextExecutionContextList().stream()
                        .flatMap(id -> executionContextService.findOne(id).stream())
                        .map(ec -> executionContextService.genPath(ec, rootContainer, false))
                        .collect(Collectors.toList()));
        addElementEnd(sb);
        // The EC's top-level sources sit under the null key built by getAllContexts.
        if (contextSourceBeans != null && contextSourceBeans.containsKey(null))
            contextSourceBeans.get(null)
                    .forEach(cs -> addCs(sb, null, null, cs, contextSourceBeans, sourceFilters, rootContainer));
    }

    /**
     * Writes a context source statement, then its filters, then its child sources, each nested
     * after it. Configuration and EC names are written only when given, and a parent is written as
     * the parent's path.
     */
    private void addCs(StringBuilder sb, IModuleConfigurationBean moduleConfiguration, IExecutionContextBean executionContext,
                       IContextSourceBean contextSource,
                       Map<IContextSourceBean, List<IContextSourceBean>> contextSourceBeans,
                       Map<IContextSourceBean, List<ISourceFilterBean>> sourceFilters,
                       IContainerBean rootContainer) {
        sb.append(FsmState.STATE_CONTEXT_SOURCE.getWord());
        sb.append(" ");
        if (moduleConfiguration != null)
            addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_CONFIGURATION.getWord(),
                    moduleConfiguration.getName(), null);
        if (executionContext != null)
            addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_EXECUTION_CONTEXT.getWord(),
                    executionContext.getName(), null);
        // get() throws NoSuchElementException when the parent id no longer loads.
        if (contextSource.getParentId() != null)
            addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_PARENT.getWord(),
                    contextSourceService.genPathSimple(contextSourceService.findOne(contextSource.getParentId()).get()),
                    null);
        // Only the field matching the source type is printed below. A STATIC_VALUE of type INTEGER
        // with value 1 prints neither type nor value, matching how executeCommands treats a source
        // without a value.
        addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_SOURCE_TYPE.getWord(),
                contextSource.getSourceType().name(), SourceType.EXECUTION_CONTEXT.name());
        // Defaults left out: event-driven false, get type NEW and count-last 1.
        addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_EVENT_DRIVEN.getWord(),
                contextSource.getEventDriven(), false);
        addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_GET_TYPE.getWord(),
                contextSource.getGetType().name(), SourceGetType.NEW.name());
        addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_COUNT_LAST.getWord(),
                contextSource.getCountLast(), 1);
        // Only the fields for this source type are written. A type not listed writes neither a
        // source nor a value.
        switch (contextSource.getSourceType()) {
            case MODULE_CONFIGURATION:
                // get() throws when the referenced configuration no longer loads.
                addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_SOURCE.getWord(),
                        moduleConfigurationService.genPath(moduleConfigurationService.findOne(contextSource.getSourceId()).get(), rootContainer),
                        null);
                break;
            case EXECUTION_CONTEXT:
                addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_SOURCE.getWord(),
                        executionContextService.genPath(executionContextService.findOne(contextSource.getSourceId()).get(), rootContainer, false),
                        null);
                break;
            // The value type and the value are each left out at their defaults, INTEGER and "1".
            case STATIC_VALUE:
                addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_VALUE_TYPE.getWord(),
                        contextSource.getType().name(), ValueType.INTEGER.name());
                addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_VALUE.getWord(),
                        ValueUtils.createStringFromObjectVariable(contextSource.getType(), contextSource.getValue()), String.valueOf(1));
                break;
            case CALLER_RELATIVE_NAME:
                addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_VALUE.getWord(),
                        ValueUtils.createStringFromObjectVariable(contextSource.getType(), contextSource.getValue()), String.valueOf(1));
                break;
            // The additional parameter list is written on one line.
            case OBJECT_ARRAY:
                addKeyValuePair(sb, FsmState.CONTEXT_SOURCE_FIELD_VALUE.getWord(),
                        ValueUtils.createStringFromObjectVariable(contextSource.getType(), contextSource.getValue()), String.valueOf(1));
                addKeyValuePairSimple(sb, FsmState.CONTEXT_SOURCE_FIELD_ADDITIONAL_PARAM.getWord(),
                        contextSource.getAdditionalParam());
                break;
        }
        addElementEnd(sb);
        // A source's filters are printed before its child sources. Children inherit the
        // configuration and EC names the parent statement was printed with.
        if (sourceFilters != null && sourceFilters.containsKey(contextSource))
            sourceFilters.get(contextSource)
                    .forEach(f -> addSf(sb, null, null, null, f));
        // Children are written with the same configuration and EC names as their parent, so a
        // nested parent has nested children.
        if (contextSourceBeans != null && contextSourceBeans.containsKey(contextSource))
            contextSourceBeans.get(contextSource)
                    .forEach(cs -> addCs(sb, moduleConfiguration, executionContext, cs, contextSourceBeans, sourceFilters, rootContainer));
    }

    /**
     * Writes a source filter statement. Configuration, EC and source are written only when given,
     * the source as its genPathSimple path, followed by the fields of the filter's type.
     */
    private void addSf(StringBuilder sb, IModuleConfigurationBean moduleConfiguration,
                       IExecutionContextBean executionContext,
                       IContextSourceBean contextSource,
                       ISourceFilterBean sourceFilter) {
        sb.append(FsmState.STATE_SOURCE_FILTER.getWord());
        sb.append(" ");
        if (moduleConfiguration != null)
            addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_CONFIGURATION.getWord(),
                    moduleConfiguration.getName(), null);
        if (executionContext != null)
            addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_EXECUTION_CONTEXT.getWord(),
                    executionContext.getName(), null);
        // A null source means the filter is nested right after its source's statement.
        if (contextSource != null)
            addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_CONTEXT_SOURCE.getWord(),
                    contextSourceService.genPathSimple(contextSource), null);
        // The type is left out when POSITION.
        addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_TYPE.getWord(),
                sourceFilter.getType().name(), SourceFilterType.POSITION.name());
        switch (sourceFilter.getType()) {
            case POSITION:
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_FOR_OBJECT.getWord(),
                        ((SourceFilterPositionBean) sourceFilter).getForObject(), false);
                // Ranges have no default, so any non-empty list is written on one line as
                // {a,b,...}.
                addKeyValuePairSimple(sb, FsmState.SOURCE_FILTER_FIELD_RANGES.getWord(),
                        ((SourceFilterPositionBean) sourceFilter).getRanges().stream()
                                .map(String::valueOf).collect(Collectors.toList()));
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_PERIOD.getWord(),
                        ((SourceFilterPositionBean) sourceFilter).getPeriod(), 0);
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_COUNT_PERIODS.getWord(),
                        ((SourceFilterPositionBean) sourceFilter).getCountPeriods(), 0);
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_START_OFFSET.getWord(),
                        ((SourceFilterPositionBean) sourceFilter).getStartOffset(), 0);
                break;
            case NUMBER:
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_FIELD_NAME.getWord(),
                        ((SourceFilterNumberBean) sourceFilter).getFieldName(), null);
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_MIN.getWord(),
                        ((SourceFilterNumberBean) sourceFilter).getMin(), 0);
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_MAX.getWord(),
                        ((SourceFilterNumberBean) sourceFilter).getMax(), 1);
                break;
            case STRING_EQUAL:
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_FIELD_NAME.getWord(),
                        ((SourceFilterStringEqualsBean) sourceFilter).getFieldName(), null);
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_NEED_EQUALS.getWord(),
                        ((SourceFilterStringEqualsBean) sourceFilter).getNeedEquals(), true);
                // A value equal to a single space is left out as the default, and so is an empty
                // one.
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_VALUE.getWord(),
                        ((SourceFilterStringEqualsBean) sourceFilter).getValue(), " ");
                break;
            case STRING_CONTAIN:
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_FIELD_NAME.getWord(),
                        ((SourceFilterStringContainBean) sourceFilter).getFieldName(), null);
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_NEED_CONTAIN.getWord(),
                        ((SourceFilterStringContainBean) sourceFilter).getNeedContain(), true);
                addKeyValuePair(sb, FsmState.SOURCE_FILTER_FIELD_VALUE.getWord(),
                        ((SourceFilterStringContainBean) sourceFilter).getValue(), " ");
                break;
            case OBJECT_PATHS:
                addKeyValuePairSimple(sb, FsmState.SOURCE_FILTER_FIELD_PATHS.getWord(),
                        ((SourceFilterObjectPathsBean) sourceFilter).getPaths());
                break;
        }
        addElementEnd(sb);
    }

    /**
     * Writes one message statement of the given type. The app is written as its path and the
     * setting by name, each only when given.
     */
    private void addMessage(StringBuilder sb,
                            MsgType type,
                            ApplicationBean application,
                            ApplicationSettingBean applicationSetting,
                            MessageBean messageBean) {
        sb.append(FsmState.STATE_MESSAGE.getWord());
        sb.append(" ");
        // The type is written in each statement, because it has no default.
        addKeyValuePair(sb, FsmState.MESSAGE_FIELD_TYPE.getWord(),
                type.name(), null);
        if (application != null)
            addKeyValuePair(sb, FsmState.MESSAGE_FIELD_APPLICATION.getWord(),
                    applicationService.genPath(application), null);
        if (applicationSetting != null)
            addKeyValuePair(sb, FsmState.MESSAGE_FIELD_APPLICATION_SETTING.getWord(),
                    applicationSetting.getName(), null);
        addKeyValuePair(sb, FsmState.MESSAGE_FIELD_LOCALE.getWord(),
                messageBean.getLocale(), null);
        addKeyValuePair(sb, FsmState.MESSAGE_FIELD_VALUE.getWord(),
                messageBean.getValue(), null);
        addElementEnd(sb);
    }

    /**
     * The statement is built in its own builder, so if resolving a target or value fails (for
     * example a get() on an id that no longer loads), nothing partial reaches sb. The element is
     * logged and left out.
     */
    private void addAppCE(StringBuilder sb,
                          ApplicationBean application,
                          ApplicationChangeElementBean applicationChangeElement,
                          IContainerBean rootContainer) {
        // The statement is collected separately, so a failure leaves sb untouched.
        StringBuilder sbInner = new StringBuilder();
        try {
            addAppCEInner(sbInner, application, applicationChangeElement, rootContainer);
            sb.append(sbInner.toString());
        } catch (Exception e) {
            // Only Exception subclasses are caught, and the element is left out of the output.
            logger.warn("error", e);
        }
    }

    /**
     * Writes a change element statement, turning the stored target id and value back into paths.
     */
    private void addAppCEInner(StringBuilder sb,
                               ApplicationBean application,
                               ApplicationChangeElementBean applicationChangeElement,
                               IContainerBean rootContainer) {
        sb.append(FsmState.STATE_APPLICATION_CHANGE_ELEMENT.getWord());
        sb.append(" ");
        if (application != null)
            addKeyValuePair(sb, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_APPLICATION.getWord(),
                    applicationService.genPath(application), null);
        // The type defaults to MANAGED_EXECUTION_CONTEXTS and the action to INSERT, and both are
        // left out at their defaults.
        addKeyValuePair(sb, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_TYPE.getWord(),
                applicationChangeElement.getType().name(), ChangeElementType.MANAGED_EXECUTION_CONTEXTS.name());
        addKeyValuePair(sb, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_ACTION.getWord(),
                applicationChangeElement.getAction().name(), ChangeElementAction.INSERT.name());
        String targetPath = null;
        String value = applicationChangeElement.getValue();
        // An empty stored value is treated as none, so the value field is omitted.
        if (StringUtils.isEmpty(value)) value = null;
        // Each case loads the target with findOne(...).get(), which throws NoSuchElementException
        // when the id no longer loads. addAppCE catches this.
        switch (applicationChangeElement.getType()) {
            // Example: the value "7" prints the path of configuration 7. NumberUtils.toLong gives
            // 0 for text that is not a number.
            case MANAGED_CONFIGURATIONS:
                targetPath = executionContextService
                        .genPath(executionContextService.findOne(applicationChangeElement.getTargetId()).get(),
                                rootContainer, false);
                if (value != null)
                    value = moduleConfigurationService
                            .genPath(moduleConfigurationService.findOne(NumberUtils.toLong(value)).get(),
                                    rootContainer);
                break;
            case MANAGED_EXECUTION_CONTEXTS:
                targetPath = executionContextService
                        .genPath(executionContextService.findOne(applicationChangeElement.getTargetId()).get(),
                                rootContainer, false);
                if (value != null)
                    value = executionContextService
                            .genPath(executionContextService.findOne(NumberUtils.toLong(value)).get(),
                                    rootContainer, false);
                break;
            case SOURCES:
                targetPath = executionContextService
                        .genPath(executionContextService.findOne(applicationChangeElement.getTargetId()).get(),
                                rootContainer, false);
                // Reverses the encoding in getCETargetAndValue: "EC=" plus an id names an EC, and
                // a bare id names a configuration.
                if (value != null)
                    if (value.startsWith("EC="))
                        value = executionContextService
                                .genPath(executionContextService.findOne(NumberUtils.toLong(value.substring("EC=".length()))).get(),
                                        rootContainer, false);
                    else
                        value = moduleConfigurationService
                                .genPath(moduleConfigurationService.findOne(NumberUtils.toLong(value)).get(),
                                        rootContainer);
                break;
            // From here on the stored value text is printed as it is.
            case SOURCE_VALUE:
                targetPath = contextSourceService
                        .genPath(contextSourceService.findOne(applicationChangeElement.getTargetId()).get(),
                                rootContainer);
                break;
            case SETTINGS:
                targetPath = moduleConfigurationSettingService
                        .genPath(moduleConfigurationSettingService.findOne(applicationChangeElement.getTargetId()).get(),
                                rootContainer);
                break;
            case FILE:
                targetPath = moduleConfigurationService
                        .genPath(moduleConfigurationService.findOne(applicationChangeElement.getTargetId()).get(),
                                rootContainer);
                break;
            case SOURCE_CALLER:
                targetPath = executionContextService
                        .genPath(executionContextService.findOne(applicationChangeElement.getTargetId()).get(),
                                rootContainer, false);
                break;
            case FILE_DOWNLOADER:
                targetPath = moduleConfigurationService
                        .genPath(moduleConfigurationService.findOne(applicationChangeElement.getTargetId()).get(),
                                rootContainer);
                break;
        }
        addKeyValuePair(sb, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_TARGET.getWord(),
                targetPath, null);
        // A position of -1 is left out.
        addKeyValuePair(sb, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_POSITION.getWord(),
                applicationChangeElement.getPosition(), -1);
        addKeyValuePair(sb, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_VALUE.getWord(),
                value, null);
        addElementEnd(sb);
    }

    /**
     * Writes an application setting statement and its description messages nested after it.
     */
    private void addAppSetting(StringBuilder sb,
                               ApplicationBean application,
                               ApplicationSettingBean applicationSetting,
                               List<MessageBean> appSettingDescriptions,
                               IContainerBean rootContainer) {
        sb.append(FsmState.STATE_APPLICATION_SETTING.getWord());
        sb.append(" ");
        if (application != null)
            addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_APPLICATION.getWord(),
                    applicationService.genPath(application), null);
        addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_NAME.getWord(),
                applicationSetting.getName(), null);
        // The type is written in each statement, because it has no default.
        addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_TYPE.getWord(),
                applicationSetting.getType().name(), null);
        // Only one path is printed: the module setting if set, else the variable, else the
        // configuration.
        if (applicationSetting.getSettingId() != null)
            moduleConfigurationSettingService.findOne(applicationSetting.getSettingId())
                    .map(s -> moduleConfigurationSettingService.genPath(s, rootContainer))
                    .ifPresent(p -> addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_PATH.getWord(),
                            p, null));
        else if (applicationSetting.getVariableId() != null)
            moduleConfigurationVariableService.findOne(applicationSetting.getVariableId())
                    .map(v -> moduleConfigurationVariableService.genPath(v, rootContainer))
                    .ifPresent(p -> addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_PATH.getWord(),
                            p, null));
        else if (applicationSetting.getConfigurationId() != null)
            moduleConfigurationService.findOne(applicationSetting.getConfigurationId())
                    .map(v -> moduleConfigurationService.genPath(v, rootContainer))
                    .ifPresent(p -> addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_PATH.getWord(),
                            p, null));
        // Transient is omitted when false and visible when true.
        addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_TRANSIENT.getWord(),
                applicationSetting.getTransients(), false);
        addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_VISIBLE.getWord(),
                applicationSetting.getVisible(), true);
        // An EC-for-exec id that no longer loads is left out without error.
        if (applicationSetting.getEcForExecId() != null)
            executionContextService.findOne(applicationSetting.getEcForExecId())
                    .map(ec -> executionContextService.genPath(ec, rootContainer, false))
                    .ifPresent(p -> addKeyValuePair(sb, FsmState.APPLICATION_SETTING_FIELD_EC_FOR_EXEC.getWord(),
                            p, null));
        addElementEnd(sb);
        // Descriptions are written nested, without the app or setting field.
        if (appSettingDescriptions != null)
            appSettingDescriptions.forEach(m -> addMessage(sb, MsgType.APPLICATION_SETTING_DESCRIPTION, null, null, m));
    }

    /**
     * Writes key=value and a trailing space, with no escaping. addElementEnd overwrites the last
     * space.
     */
    private void addKeyValuePairWithoutQuotes(StringBuilder sb,
                                              String key,
                                              String value) {
        sb.append(key);
        sb.append("=");
        sb.append(value);
        sb.append(" ");
    }

    /**
     * Writes a quoted string field, or nothing when the value is null, empty or equal to the
     * default.
     */
    private void addKeyValuePair(StringBuilder sb,
                                 String key,
                                 String value,
                                 String defaultValue) {
        // With a null default, only null or empty values are left out.
        if (StringUtils.isEmpty(value) || StringUtils.equals(value, defaultValue))
            return;
        // A value longer than 500 characters that is base64 from end to end is printed as an empty
        // string. The pattern is anchored at both ends, so find() only succeeds on a whole match.
        // When an empty value comes back in, it is dropped for BYTES module settings in
        // updateAndGetCfgs. It becomes null for BYTES targets in getCETargetAndValue. Either way
        // the stored bytes are left as they are.
        if (value.length() > 500 && base64.matcher(value).find()) value = "";
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash put
        // in front of each quote would be doubled as well. Example: `a"b\c` becomes `a"b\\c` here,
        // then `a\"b\\c` below, and is written as `"a\"b\\c"`.
        if (value.contains("\\")) value = value.replace("\\", "\\\\");
        // replaceAll treats its replacement as a pattern where a backslash must itself be escaped.
        // This literal yields one backslash followed by a quote.
        if (value.contains("\"")) value = value.replaceAll("\"", "\\\\\"");
        // The quotes are added after escaping, so they are not escaped themselves.
        addKeyValuePairWithoutQuotes(sb, key, "\"" + value + "\"");
    }

    /**
     * Writes a number without quotes, unless it equals the default.
     */
    private void addKeyValuePair(StringBuilder sb,
                                 String key,
                                 Number value,
                                 Number defaultValue) {
        // Objects.equals also compares the boxed class. The default must therefore have the
        // value's own Number type: a Long 0 never equals an Integer 0, and a mismatch only means
        // the field is printed even when it holds the default.
        if (Objects.equals(value, defaultValue)) return;
        // A null value with a non-null default throws NullPointerException here.
        addKeyValuePairWithoutQuotes(sb, key, value.toString());
    }

    /**
     * Writes a boolean without quotes, unless it equals the default.
     */
    private void addKeyValuePair(StringBuilder sb,
                                 String key,
                                 Boolean value,
                                 Boolean defaultValue) {
        if (Objects.equals(value, defaultValue)) return;
        // A null value with a non-null default throws NullPointerException here.
        addKeyValuePairWithoutQuotes(sb, key, value.toString());
    }

    /**
     * Writes a list of paths as one quoted brace field. A null or empty list writes nothing.
     */
    private void addKeyValuePair(StringBuilder sb,
                                 String key,
                                 List<String> values) {
        // Nothing is written for a null or empty list, so the field is left out.
        if (CollectionUtils.isEmpty(values)) return;
        // A list of two or more entries moves to a new line indented by OUTPUT_INDENT, with one
        // tab-indented entry per line. Example: [a.b, c.d] gives `key="{` newline, tab `a.b,`
        // newline, tab `c.d` newline, four spaces `}"`. A single entry stays inline as
        // `key="{a.b}"`.
        if (values.size() > 1) {
            // The newline and indent are written before the key, so the key itself starts the
            // indented line.
            sb.append('\n');
            sb.append(OUTPUT_INDENT);
        }
        // This goes through the String overload, so the braces end up inside the quotes and any
        // quote or backslash in the entries is escaped. The four spaces before the closing brace
        // are written literally and match OUTPUT_INDENT.
        addKeyValuePair(sb, key, values.size() > 1 ? "{\n\t" + String.join(",\n\t", values) + "\n    }" : "{" + String.join(",", values) + "}", null);
    }

    /**
     * Writes a list as one quoted brace field on a single line.
     */
    private void addKeyValuePairSimple(StringBuilder sb,
                                       String key,
                                       List<String> values) {
        if (CollectionUtils.isEmpty(values)) return;
        // Unlike the list overload above, this always stays on one line, e.g. `ranges="{1,2,5}"`.
        // An empty or null list writes nothing.
        addKeyValuePair(sb, key, "{" + String.join(",", values) + "}", null);
    }

    /**
     * Drops the stored script of a container when the container is removed.
     */
    @Override public void handleContainerRemove(ContainerRemoveEvent event) {
        // A container without a stored script leaves the repository unchanged.
        repository.findByContainerId(event.getContainerBean().getId()).ifPresent(repository::delete);
    }
}
