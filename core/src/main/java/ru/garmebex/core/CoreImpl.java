/*
 * Assembles the whole core in one constructor: two thread pools, a bean validator, file-backed
 * repositories, the services built on them, one processor, a scheduler, and a set of facades
 * gathered behind a single RMI facade. Wiring happens in two phases, because the processor is
 * built from the finished services and then handed back to repositories and services through their
 * init calls. After construction, start must be called to initialise the scheduler, start the
 * processor and, if asked, open the RMI server. stop destroys the scheduler and shuts both pools
 * down, while a JVM shutdown hook closes the RMI server.
 */
package ru.garmebex.core;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;
import org.hibernate.validator.resourceloading.PlatformResourceBundleLocator;

import ru.garmebex.core.dao2.ContainerRepositoryLocalImpl;
import ru.garmebex.core.dao2.LanguageRepositoryLocalImpl;
import ru.garmebex.core.dao2.app.ApplicationChangeElementRepositoryLocalImpl;
import ru.garmebex.core.dao2.app.ApplicationRepositoryLocalImpl;
import ru.garmebex.core.dao2.app.ApplicationSettingRepositoryLocalImpl;
import ru.garmebex.core.dao2.cfg.ModuleConfigurationRepositoryLocalImpl;
import ru.garmebex.core.dao2.cfg.ModuleConfigurationSettingRepositoryLocalImpl;
import ru.garmebex.core.dao2.cfg.ModuleConfigurationVariableRepositoryLocalImpl;
import ru.garmebex.core.dao2.execution.CommandRepositoryLocalImpl;
import ru.garmebex.core.dao2.execution.ContextSourceRepositoryLocalImpl;
import ru.garmebex.core.dao2.execution.ExecutionContextRepositoryLocalImpl;
import ru.garmebex.core.dao2.execution.SourceFilterRepositoryLocal;
import ru.garmebex.core.dao2.execution.SourceFilterRepositoryLocalImpl;
import ru.garmebex.core.dao2.graphics.ShapeRepositoryLocalImpl;
import ru.garmebex.core.dao2.module.ModuleDefinitionRepositoryLocalImpl;
import ru.garmebex.core.dao2.module.ModuleDefinitionSettingRepositoryLocalImpl;
import ru.garmebex.core.dao2.module.ec.ModuleDefinitionTypeRepositoryLocalImpl;
import ru.garmebex.core.dao2.module.example.ModuleDefinitionExampleRepositoryLocalImpl;
import ru.garmebex.core.dao2.utils.MessageRepositoryLocalImpl;
import ru.garmebex.core.facade.ApplicationFacadeImpl;
import ru.garmebex.core.facade.CodeFacadeImpl;
import ru.garmebex.core.facade.CommandFacadeImpl;
import ru.garmebex.core.facade.ContainerFacadeImpl;
import ru.garmebex.core.facade.ContextSourceFacadeImpl;
import ru.garmebex.core.facade.ConverterFacadeImpl;
import ru.garmebex.core.facade.ExecutionContextFacadeImpl;
import ru.garmebex.core.facade.ExecutionFacadeImpl;
import ru.garmebex.core.facade.MessageFacadeImpl;
import ru.garmebex.core.facade.ModuleConfigurationFacadeImpl;
import ru.garmebex.core.facade.ModuleConfigurationSettingFacadeImpl;
import ru.garmebex.core.facade.ModuleConfigurationVariableFacadeImpl;
import ru.garmebex.core.facade.ModuleDefinitionExampleFacadeImpl;
import ru.garmebex.core.facade.ModuleDefinitionFacadeImpl;
import ru.garmebex.core.facade.ModuleDefinitionTypeFacadeImpl;
import ru.garmebex.core.facade.RmiFacadeImpl;
import ru.garmebex.core.facade.ShapeFacadeImpl;
import ru.garmebex.core.facade.SourceFilterFacadeImpl;
import ru.garmebex.core.facade.SystemFacadeImpl;
import ru.garmebex.core.other.introspectors.BooleanIntrospector;
import ru.garmebex.core.other.rmi.MyRmiServer;
import ru.garmebex.core.other.utils.JsonConverter;
import ru.garmebex.core.other.utils.SimpleThreadFactory;
import ru.garmebex.core.service.ContainerService;
import ru.garmebex.core.service.ContainerServiceImpl;
import ru.garmebex.core.service.EventService;
import ru.garmebex.core.service.EventServiceImpl;
import ru.garmebex.core.service.app.ApplicationChangeElementsServiceImpl;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.app.ApplicationServiceImpl;
import ru.garmebex.core.service.app.ApplicationSettingsServiceImpl;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.cfg.ModuleConfigurationServiceImpl;
import ru.garmebex.core.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.core.service.cfg.ModuleConfigurationSettingServiceImpl;
import ru.garmebex.core.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.core.service.cfg.ModuleConfigurationVariableServiceImpl;
import ru.garmebex.core.service.execution.CommandService;
import ru.garmebex.core.service.execution.CommandServiceImpl;
import ru.garmebex.core.service.execution.ContextSourceService;
import ru.garmebex.core.service.execution.ContextSourceServiceImpl;
import ru.garmebex.core.service.execution.ExecutionContextService;
import ru.garmebex.core.service.execution.ExecutionContextServiceImpl;
import ru.garmebex.core.service.execution.SourceFilterService;
import ru.garmebex.core.service.execution.SourceFilterServiceImpl;
import ru.garmebex.core.service.execution.dynamic.application.ApplicationDynamicServiceImpl;
import ru.garmebex.core.service.graphics.ShapeService;
import ru.garmebex.core.service.graphics.ShapeServiceImpl;
import ru.garmebex.core.service.language.LanguageServiceImpl;
import ru.garmebex.core.service.module.ModuleDefinitionExampleServiceImpl;
import ru.garmebex.core.service.module.ModuleDefinitionService;
import ru.garmebex.core.service.module.ModuleDefinitionServiceImpl;
import ru.garmebex.core.service.module.ModuleDefinitionSettingService;
import ru.garmebex.core.service.module.ModuleDefinitionSettingServiceImpl;
import ru.garmebex.core.service.module.ModuleDefinitionTypeService;
import ru.garmebex.core.service.module.ModuleDefinitionTypeServiceImpl;
import ru.garmebex.core.service.scheduling.MySchedulerImpl;
import ru.garmebex.core.service.utils.LocaleContextHolderService;
import ru.garmebex.core.service.utils.LocaleContextHolderServiceImpl;
import ru.garmebex.core.service.utils.MessageServiceImpl;
import ru.garmebex.core.service.utils.ValidateUtilsService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.core.service.utils.XmlServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.ProcessorImpl;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.processor.ext.LoggerExtTools;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Only the objects still needed after construction are kept as fields. Every repository, service
 * and facade lives in a constructor local and stays reachable only through the processor, the
 * scheduler and the RMI facade that hold it.
 */
public class CoreImpl implements Core {

    /**
     * The logger is named after the runtime class, so a subclass would log under its own name.
     */
    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Settings source read throughout construction, in start for the RMI port and credentials, and
     * in the processor factory method.
     */
    private final AppProperties appProperties;
    /**
     * Context class loader of the thread that builds the core, captured once and handed to the
     * processor.
     */
    private final ClassLoader mainClassLoader;
    /**
     * This pool is shared by the scheduler, the processor and the system facade.
     */
    private final ThreadPoolExecutor mainAsyncExecutor;
    /**
     * This pool is shared by the processor and the system facade, kept apart from the main pool so
     * each has its own thread names.
     */
    private final ThreadPoolExecutor threadAsyncExecutor;
    /**
     * One locale holder is shared by the message service, the message facade and the RMI server,
     * so a locale set through one is seen by the others.
     */
    private final LocaleContextHolderService localeContextHolderService;
    private final Processor processor;
    private final RmiFacade rmiFacade;
    /**
     * Used only for the start and end log lines; getString throws MissingResourceException if a
     * key used here is absent.
     */
    private final ResourceBundle resourceBundle;
    private final MySchedulerImpl myScheduler;
    /**
     * Not final because it is created lazily in start and set back to null by the shutdown hook;
     * it stays null when start is called with loadRmi false.
     */
    private MyRmiServer<RmiFacade> rmiServer;

    /**
     * Construction creates and cross-links every object but starts no work of its own; scheduled
     * and processor work begins only in start.
     */
    public CoreImpl(AppProperties appProperties, ResourceBundle resourceBundle) throws IOException {
        this.resourceBundle = resourceBundle;
        // The bundle is assigned first because this first log line already reads the
        // application.init.start key from it.
        logger.info(resourceBundle.getString("application.init.start"));
        this.appProperties = appProperties;
        // тек поток
        this.mainClassLoader = Thread.currentThread().getContextClassLoader();
        // потоки для Main
        this.mainAsyncExecutor = new ThreadPoolExecutor(
                2,
                Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new SimpleThreadFactory("SMC-ASYNC-MAIN-", "SMC_ASYNC_MAIN"));
        // потоки для Thread
        this.threadAsyncExecutor = new ThreadPoolExecutor(
                2,
                Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new SimpleThreadFactory("SMC-ASYNC-THREAD-", "SMC_ASYNC_THREADS"));
        // Сервис для хранения локали
        localeContextHolderService = new LocaleContextHolderServiceImpl();
        // получаем текущую ОС и архитектуру
        OsType osType = OsType.getCurrent();
        // OS and architecture are detected once and passed both to the module definition
        // repository and to the system facade, so both see the same platform values.
        ArchType archType = ArchType.getCurrent();
        {
            // BeanUtilsBean.getInstance returns a shared instance, so the introspector added here
            // affects every later BeanUtils property access that goes through that instance, not
            // only the calls made from this class.
            BeanUtilsBean beanUtilsBean = BeanUtilsBean.getInstance();
            // для boolean добавляем свой Introspector
            beanUtilsBean.getPropertyUtils().addBeanIntrospector(new BooleanIntrospector());
        }
        // проверка полей
        final ValidateUtilsService validateUtilsService;
        {
            // The interpolator resolves constraint messages from the bundle with base name
            // messages, the same base name later given to the message service, so validation
            // errors and other messages come from one set of files.
            ValidatorFactory validatorFactory = Validation.byDefaultProvider().configure()
                    .messageInterpolator(new ResourceBundleMessageInterpolator(new PlatformResourceBundleLocator("messages")))
                    .buildValidatorFactory();
            // Validator instances from a Bean Validation factory are thread-safe, so this one
            // validator is shared by all repositories and facades across threads.
            Validator validator = validatorFactory.getValidator();
            // Every repository except the command repository, and several facades, validate
            // through this one wrapper.
            validateUtilsService = new ValidateUtilsServiceImpl(validator);
        }

        // <<<<< инициализация repository
        logger.trace("create repository");
        // сообщения
        MessageRepositoryLocalImpl messageRepository = new MessageRepositoryLocalImpl(validateUtilsService);
        // языки
        LanguageRepositoryLocalImpl languageRepositoryLocal = new LanguageRepositoryLocalImpl(validateUtilsService, appProperties.getDirectoryDataLanguage(), appProperties.getDbLoadData(), appProperties.getDbSaveData());
        // контейнера
        ContainerRepositoryLocalImpl containerRepositoryLocal = new ContainerRepositoryLocalImpl(validateUtilsService, appProperties.getDirectoryDataContainer(), appProperties.getDbLoadData(), appProperties.getDbSaveData());
        // настройки для ModuleDefinitionSetting
        ModuleDefinitionSettingRepositoryLocalImpl moduleDefinitionSettingRepositoryLocal = new ModuleDefinitionSettingRepositoryLocalImpl(validateUtilsService);
        // примеры для ModuleDefinitionExample
        ModuleDefinitionExampleRepositoryLocalImpl moduleDefinitionExampleRepositoryLocal = new ModuleDefinitionExampleRepositoryLocalImpl(validateUtilsService);
        // типы для ModuleDefinition
        ModuleDefinitionTypeRepositoryLocalImpl moduleDefinitionTypeRepositoryLocal = new ModuleDefinitionTypeRepositoryLocalImpl(validateUtilsService);
        // определение модулей: jar и их данных
        ModuleDefinitionRepositoryLocalImpl moduleDefinitionRepositoryLocal = new ModuleDefinitionRepositoryLocalImpl(
                validateUtilsService,
                moduleDefinitionSettingRepositoryLocal,
                moduleDefinitionExampleRepositoryLocal,
                moduleDefinitionTypeRepositoryLocal,
                messageRepository,
                appProperties.getDirectoryModules(),
                appProperties.getDirectoryUnpackedModules(),
                appProperties.getVersionApi(),
                appProperties.getDirectoryDataModule(),
                osType,
                archType,
                appProperties.getProvidersLoadLazy(),
                appProperties.getModulesLoadLazy());
        // формы
        ShapeRepositoryLocalImpl shapeRepositoryLocal = new ShapeRepositoryLocalImpl(validateUtilsService, appProperties.getDirectoryDataShape(), appProperties.getDbLoadData(), appProperties.getDbSaveData());
        // настройки приложения для ApplicationChangeElements
        ApplicationChangeElementRepositoryLocalImpl applicationChangeElementRepositoryLocal = new ApplicationChangeElementRepositoryLocalImpl(validateUtilsService);
        // настройки для ApplicationSetting
        ApplicationSettingRepositoryLocalImpl applicationSettingRepositoryLocal = new ApplicationSettingRepositoryLocalImpl(validateUtilsService);
        // приложения
        ApplicationRepositoryLocalImpl applicationRepositoryLocal = new ApplicationRepositoryLocalImpl(
                validateUtilsService,
                messageRepository,
                applicationChangeElementRepositoryLocal,
                applicationSettingRepositoryLocal,
                appProperties.getDirectoryDataApplication(),
                appProperties.getDbLoadData(),
                appProperties.getDbSaveData());
        // настройки для ModuleConfiguration
        ModuleConfigurationSettingRepositoryLocalImpl moduleConfigurationSettingRepositoryLocal = new ModuleConfigurationSettingRepositoryLocalImpl(validateUtilsService);
        // переменные для ModuleConfiguration
        ModuleConfigurationVariableRepositoryLocalImpl moduleConfigurationVariableRepositoryLocal = new ModuleConfigurationVariableRepositoryLocalImpl(validateUtilsService);
        // конфигурации для ModuleDefinition
        ModuleConfigurationRepositoryLocalImpl moduleConfigurationRepositoryLocal = new ModuleConfigurationRepositoryLocalImpl(
                validateUtilsService,
                moduleConfigurationSettingRepositoryLocal,
                moduleConfigurationVariableRepositoryLocal,
                appProperties.getDirectoryDataConfiguration(),
                appProperties.getDbLoadData(),
                appProperties.getDbSaveData());
        // команды
        CommandRepositoryLocalImpl commandRepositoryLocal = new CommandRepositoryLocalImpl(appProperties.getDirectoryDataCommand());
        // ContextSource
        ContextSourceRepositoryLocalImpl contextSourceRepositoryLocal = new ContextSourceRepositoryLocalImpl(validateUtilsService, appProperties.getDirectoryDataContextSource(), appProperties.getDbLoadData(), appProperties.getDbSaveData());
        // ExecutionContext
        ExecutionContextRepositoryLocalImpl executionContextRepositoryLocal = new ExecutionContextRepositoryLocalImpl(validateUtilsService, appProperties.getDirectoryDataExecutionContext(), appProperties.getDbLoadData(), appProperties.getDbSaveData());
        // Source Filters
        SourceFilterRepositoryLocal sourceFilterRepositoryLocal = new SourceFilterRepositoryLocalImpl(validateUtilsService, appProperties.getDirectoryDataSourceFilter(), appProperties.getDbLoadData(), appProperties.getDbSaveData());
        // >>>>> инициализация repository

        // <<<<< инициализация services
        logger.trace("create services");
        // сообщения
        MessageServiceImpl messageService = new MessageServiceImpl(messageRepository, localeContextHolderService, "messages");
        // контейнера
        ContainerServiceImpl containerService = new ContainerServiceImpl(containerRepositoryLocal);
        // примеры для ModuleDefinitionExample
        ModuleDefinitionExampleServiceImpl moduleDefinitionExampleService = new ModuleDefinitionExampleServiceImpl(moduleDefinitionExampleRepositoryLocal);
        // типы для ModuleDefinition
        ModuleDefinitionTypeServiceImpl moduleDefinitionTypeService = new ModuleDefinitionTypeServiceImpl(moduleDefinitionTypeRepositoryLocal);
        // настройки для ModuleDefinitionSetting
        ModuleDefinitionSettingServiceImpl moduleDefinitionSettingService = new ModuleDefinitionSettingServiceImpl(moduleDefinitionSettingRepositoryLocal);
        // определение модулей
        ModuleDefinitionServiceImpl moduleDefinitionService = new ModuleDefinitionServiceImpl(
                moduleDefinitionRepositoryLocal,
                moduleDefinitionSettingService,
                moduleDefinitionExampleService,
                moduleDefinitionTypeService);
        // настройка модулей
        ModuleConfigurationServiceImpl moduleConfigurationService = new ModuleConfigurationServiceImpl(
                moduleConfigurationRepositoryLocal,
                containerService,
                moduleDefinitionService,
                appProperties.getWorkDirectoryProcesses());
        // настройки для ModuleConfiguration
        ModuleConfigurationSettingServiceImpl moduleConfigurationSettingService = new ModuleConfigurationSettingServiceImpl(
                moduleConfigurationSettingRepositoryLocal,
                moduleDefinitionService,
                moduleDefinitionSettingService,
                moduleConfigurationService);
        // переменные для ModuleConfiguration
        ModuleConfigurationVariableServiceImpl moduleConfigurationVariableService = new ModuleConfigurationVariableServiceImpl(
                moduleConfigurationVariableRepositoryLocal,
                moduleConfigurationService);
        // команды
        CommandServiceImpl commandService = new CommandServiceImpl(commandRepositoryLocal,
                appProperties.getThreadPeriod(),
                appProperties.getDbLoadData(),
                appProperties.getDbSaveData());
        // ExecutionContext
        ExecutionContextServiceImpl executionContextService = new ExecutionContextServiceImpl(
                executionContextRepositoryLocal,
                moduleConfigurationService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService);
        // ContextSource
        ContextSourceServiceImpl contextSourceService = new ContextSourceServiceImpl(
                contextSourceRepositoryLocal,
                containerService);
        // SourceFilter
        SourceFilterServiceImpl sourceFilterService = new SourceFilterServiceImpl(sourceFilterRepositoryLocal, contextSourceService);
        // обновление приложений
        ApplicationDynamicServiceImpl applicationDynamicService =
                new ApplicationDynamicServiceImpl(appProperties.getThreadPeriod(),
                        appProperties.getThreadUpdatePeriod(),
                        appProperties.getAppUpdatePeriod());
        // настройки приложения для ApplicationSetting
        ApplicationSettingsServiceImpl applicationSettingsService = new ApplicationSettingsServiceImpl(
                applicationSettingRepositoryLocal,
                messageService,
                moduleConfigurationService,
                moduleConfigurationSettingService,
                moduleConfigurationVariableService,
                executionContextService);
        // настройки приложения для ApplicationChangeElements
        ApplicationChangeElementsServiceImpl applicationChangeElementsService = new ApplicationChangeElementsServiceImpl(applicationChangeElementRepositoryLocal);
        // приложения
        ApplicationServiceImpl applicationService = new ApplicationServiceImpl(
                applicationRepositoryLocal,
                applicationChangeElementsService,
                applicationSettingsService,
                containerService,
                moduleConfigurationService,
                moduleConfigurationSettingService,
                executionContextService,
                messageService,
                appProperties.getDbLoadData(),
                appProperties.getDbSaveData(),
                moduleConfigurationVariableService);
        //shapes
        ShapeServiceImpl shapeService = new ShapeServiceImpl(shapeRepositoryLocal,
                containerService,
                applicationService,
                moduleConfigurationService);
        //languages
        LanguageServiceImpl languageService = new LanguageServiceImpl(languageRepositoryLocal,
                moduleDefinitionService,
                applicationService,
                applicationChangeElementsService,
                applicationSettingsService,
                messageService,
                moduleDefinitionSettingService,
                containerService,
                moduleConfigurationService,
                moduleConfigurationSettingService,
                moduleConfigurationVariableService,
                executionContextService);
        // The event service is built only after module definitions, shapes, applications and
        // languages exist, and it is passed only to the processor.
        EventServiceImpl eventService = new EventServiceImpl(moduleDefinitionService, shapeService, applicationService, languageService);
        // Процессор
        processor = processor(applicationService, commandService, containerService, contextSourceService, executionContextService,
                moduleConfigurationService, moduleConfigurationSettingService, moduleConfigurationVariableService,
                moduleDefinitionService, moduleDefinitionSettingService, moduleDefinitionTypeService,
                shapeService, sourceFilterService, eventService, languageService);
        // расписание
        myScheduler = new MySchedulerImpl(moduleDefinitionService, containerService, moduleConfigurationService,
                commandService, executionContextService, contextSourceService, applicationService, shapeService,
                sourceFilterService, languageService, processor, mainAsyncExecutor,
                appProperties.getMemUsageGrowMaxTriggerGc(),
                appProperties.getSyncPeriod(),
                appProperties.getCleanPeriod(),
                appProperties.getMemUsageCheckPeriod());
        // xml сервис
        XmlServiceImpl xmlService = new XmlServiceImpl(applicationService, moduleDefinitionService, applicationChangeElementsService,
                shapeService, myScheduler, messageService, applicationSettingsService, moduleConfigurationSettingService,
                moduleConfigurationVariableService, executionContextService, moduleConfigurationService);
        // >>>>> инициализация services

        // данные в repository, services
        logger.trace("initiation");
        // Repositories that need the processor get it before any service init, so the module
        // definition and command data are ready when the services that read them are initialised.
        moduleDefinitionRepositoryLocal.init(processor);
        // The command repository needs the configuration and execution context services as well as
        // the processor, which is why its init comes here rather than in its constructor.
        commandRepositoryLocal.init(moduleConfigurationService, executionContextService, processor);

        // From here on each service receives the processor it helped to build. This closes the
        // loop created by constructing services first and the processor from them.
        containerService.init(processor);
        moduleDefinitionService.init(processor);
        // The application service is passed in before its own init has run, so the configuration
        // service holds a reference to an application service that is not yet initialised.
        moduleConfigurationService.init(applicationService, moduleConfigurationSettingService, moduleConfigurationVariableService, processor);
        moduleConfigurationSettingService.init(processor);
        // The command service gets the same collaborators the command repository received just
        // above.
        commandService.init(moduleConfigurationService, executionContextService, processor);
        // The execution context service is linked to the application service here rather than in
        // its constructor, because the application service was built after it.
        executionContextService.init(applicationService, processor);
        contextSourceService.init(moduleConfigurationService, executionContextService, processor);
        sourceFilterService.init(processor);
        // The dynamic application service gets the application service and the processor before
        // the application service itself is initialised.
        applicationDynamicService.init(applicationService, processor);
        // The settings and change-element services are linked back to the application service only
        // now, because the application service was constructed with them as arguments.
        applicationSettingsService.init(applicationService);
        applicationChangeElementsService.init(applicationService);
        // The application service gets the dynamic update service here; the dynamic service was
        // built without any references, and both of its links are supplied through init.
        applicationService.init(applicationDynamicService, processor);
        shapeService.init(processor);
        languageService.init(processor);

        // The XML service is initialised last among the services, after every service it was given
        // has finished its own init.
        xmlService.init(processor);

        // фасад
        logger.trace("create facade");
        // One converter facade is passed to nearly every other facade, so conversion between
        // service objects and API objects is done in one place.
        ConverterFacadeImpl converterFacade = new ConverterFacadeImpl(applicationService, moduleDefinitionService,
                moduleDefinitionSettingService, applicationChangeElementsService, appProperties.getApplicationIconDefault(),
                applicationSettingsService, processor);
        // The system facade gets both thread pools, the updates directory and the detected OS and
        // architecture; several later facades depend on it, so it must be built before them.
        SystemFacadeImpl systemFacade = new SystemFacadeImpl(converterFacade, applicationService, processor,
                appProperties.getVersionSystem(), appProperties.getVersionApi(),
                mainAsyncExecutor, threadAsyncExecutor,
                shapeService, appProperties.getDirectoryUpdates(), osType, archType);
        // The core passes itself before its constructor has finished. At this moment rmiFacade is
        // still unassigned, so getRmiFacade returns null until the assignment further down
        // completes.
        systemFacade.init(this);
        // This facade needs the system facade and the XML service, both created above.
        ApplicationFacadeImpl applicationFacade = new ApplicationFacadeImpl(converterFacade, applicationService,
                applicationChangeElementsService, executionContextService, moduleConfigurationSettingService,
                processor, validateUtilsService, xmlService, appProperties.getApplicationIconDefault(),
                applicationSettingsService, moduleConfigurationVariableService, systemFacade, moduleConfigurationService);
        // The code facade reaches languages only through the language service and the processor.
        CodeFacadeImpl codeFacade = new CodeFacadeImpl(languageService, processor);
        CommandFacadeImpl commandFacade = new CommandFacadeImpl(converterFacade, processor);
        ContainerFacadeImpl containerFacade = new ContainerFacadeImpl(converterFacade,
                validateUtilsService, xmlService, systemFacade, processor);
        // The source filter facade is built before the context source facade, which takes it as an
        // argument.
        SourceFilterFacadeImpl sourceFilterFacade = new SourceFilterFacadeImpl(converterFacade, validateUtilsService, processor);
        ContextSourceFacadeImpl contextSourceFacade = new ContextSourceFacadeImpl(converterFacade,
                validateUtilsService, sourceFilterFacade, processor, contextSourceService);
        // Module definition and type services are passed so execution context requests can be
        // checked against the loaded module data.
        ExecutionContextFacadeImpl executionContextFacade = new ExecutionContextFacadeImpl(converterFacade,
                moduleDefinitionService, validateUtilsService, moduleDefinitionTypeService, processor);
        ExecutionFacadeImpl executionFacade = new ExecutionFacadeImpl(converterFacade, processor);
        // The message facade shares the locale holder with the RMI server, so messages it produces
        // follow the locale held there.
        MessageFacadeImpl messageFacade = new MessageFacadeImpl(converterFacade, messageService,
                moduleDefinitionService, applicationService, applicationSettingsService,
                validateUtilsService, localeContextHolderService, moduleDefinitionSettingService,
                moduleDefinitionExampleService, moduleDefinitionTypeService, processor);
        // The module configuration facade is built after the system facade, which it takes as an
        // argument.
        ModuleConfigurationFacadeImpl moduleConfigurationFacade = new ModuleConfigurationFacadeImpl(converterFacade,
                moduleDefinitionService, applicationService, validateUtilsService, systemFacade,
                processor, moduleConfigurationService);
        ModuleConfigurationSettingFacadeImpl moduleConfigurationSettingFacade = new ModuleConfigurationSettingFacadeImpl(
                converterFacade, moduleDefinitionService, moduleDefinitionSettingService, validateUtilsService, processor);
        ModuleConfigurationVariableFacadeImpl moduleConfigurationVariableFacade = new ModuleConfigurationVariableFacadeImpl(converterFacade, validateUtilsService, processor);
        // The module definition facade and its example and type facades are all built around the
        // same module definition service.
        ModuleDefinitionFacadeImpl moduleDefinitionFacade = new ModuleDefinitionFacadeImpl(converterFacade,
                moduleDefinitionService, systemFacade);
        ModuleDefinitionExampleFacadeImpl moduleDefinitionExampleFacade = new ModuleDefinitionExampleFacadeImpl(converterFacade,
                moduleDefinitionService, moduleDefinitionExampleService);
        ModuleDefinitionTypeFacadeImpl moduleDefinitionTypeFacade = new ModuleDefinitionTypeFacadeImpl(converterFacade,
                moduleDefinitionService, moduleDefinitionTypeService);
        // The shape facade also gets the application service, so shape requests can refer to
        // applications.
        ShapeFacadeImpl shapeFacade = new ShapeFacadeImpl(converterFacade, shapeService, applicationService,
                validateUtilsService, processor);
        // The RMI facade gathers seventeen facades. The converter facade is not among them and is
        // reached only through the others. This same object is returned by getRmiFacade, whether
        // or not an RMI server is ever started.
        rmiFacade = new RmiFacadeImpl(applicationFacade, codeFacade, commandFacade, containerFacade,
                contextSourceFacade, executionContextFacade, executionFacade, moduleConfigurationFacade,
                moduleConfigurationSettingFacade, moduleConfigurationVariableFacade, moduleDefinitionFacade,
                moduleDefinitionExampleFacade, moduleDefinitionTypeFacade, systemFacade, shapeFacade, sourceFilterFacade,
                messageFacade);

        // The hook runs when the JVM exits. It closes only the RMI server, and only if start
        // created one; the pools and scheduler are left to stop.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The null check makes the hook a no-op when RMI was never started.
            if (rmiServer != null) {
                try {
                    logger.trace("shutdown rmi server");
                    rmiServer.shutdown();
                } catch (Exception e) {
                    logger.error("error stop rmi", e);
                }
                // The field is cleared even after a failed shutdown, so no later code sees the old
                // server.
                rmiServer = null;
            }
        }));
    }

    /**
     * Must be called after construction. The scheduler is initialised before the processor starts,
     * and the RMI server is opened last, so remote calls arrive only once both are running.
     */
    @Override
    public void start(boolean loadRmi) throws RemoteException {
        logger.trace("starting");
        // планировщик
        myScheduler.onInit();
        // процессор
        processor.start();
        // The null check stops a second server from being created on a repeated start call. With
        // loadRmi false the facade stays usable only in-process.
        if (loadRmi && this.rmiServer == null) {
            logger.trace("start rmi server");
            // Map.of rejects null keys and values with a NullPointerException, so the RMI login
            // and password must both be set whenever loadRmi is true. The server gets a single
            // login-to-password entry.
            this.rmiServer = new MyRmiServer<>(appProperties.getRmiPort(), rmiFacade, RmiFacade.class, "login", "logout",
                    Map.of(appProperties.getRmiLogin(), appProperties.getRmiPass()), new HashMap<>(), localeContextHolderService);
            // The server object is created first and then prepared in a separate call, so the
            // field is already set if prepare throws a RemoteException.
            this.rmiServer.prepare();
        }
        // окончание запуска
        logger.info(MessageFormat.format(resourceBundle.getString("application.init.ver.system"), appProperties.getVersionSystem()));
        // MessageFormat fills the first placeholder of each bundle pattern with the version value;
        // for example, the pattern "API {0}" with version 2 logs "API 2".
        logger.info(MessageFormat.format(resourceBundle.getString("application.init.ver.api"), appProperties.getVersionApi()));
        // This end line is logged only when the scheduler, the processor and, if requested, the
        // RMI server all started without throwing.
        logger.info(resourceBundle.getString("application.init.end"));
    }

    /**
     * Returns the same facade instance for the whole life of the core.
     */
    @Override
    public RmiFacade getRmiFacade() {
        return rmiFacade;
    }

    /**
     * The RMI server is not closed here; the shutdown hook registered in the constructor handles
     * that when the JVM exits.
     */
    @Override
    public void stop() {
        // The scheduler is destroyed before the pools are shut down, because it holds the main
        // pool.
        myScheduler.destroy();
        // shutdown stops new tasks from being accepted and lets tasks already running finish. It
        // does not wait for them, so stop can return while pool threads are still busy.
        this.mainAsyncExecutor.shutdown();
        this.threadAsyncExecutor.shutdown();
    }

    /**
     * Called once from the constructor. It reads the thread pools, the class loader and
     * appProperties from fields, so those must already be assigned when it runs, as they are by
     * that point.
     */
    private Processor processor(ApplicationService applicationService,
                                CommandService commandService,
                                ContainerService containerService,
                                ContextSourceService contextSourceService,
                                ExecutionContextService executionContextService,
                                ModuleConfigurationService moduleConfigurationService,
                                ModuleConfigurationSettingService moduleConfigurationSettingService,
                                ModuleConfigurationVariableService moduleConfigurationVariableService,
                                ModuleDefinitionService moduleDefinitionService,
                                ModuleDefinitionSettingService moduleDefinitionSettingService,
                                ModuleDefinitionTypeService moduleDefinitionTypeService, ShapeService shapeService,
                                SourceFilterService sourceFilterService, EventService eventService,
                                LanguageServiceImpl languageService) {
        // Adapter that lets the processor log under the class it names rather than under this
        // class. Each call picks or creates a log4j logger for that class and forwards the message
        // and arguments to it.
        final LoggerExtTools loggerExtTools = new LoggerExtTools() {
            // Cache of loggers keyed by class name. A ConcurrentHashMap allows pool threads to log
            // at the same time without extra locking.
            private final Map<String, org.apache.logging.log4j.Logger> loggers = new ConcurrentHashMap<>();

            @Override
            public void error(Class<?> cls, String msg, Object... args) {
                // computeIfAbsent creates the logger only on the first call for a class name and
                // reuses it afterwards. Arguments fill log4j's {} placeholders in order; for
                // example, "loaded {} of {}" with 3 and 5 logs "loaded 3 of 5".
                loggers.computeIfAbsent(cls.getName(), k -> LogManager.getLogger(cls)).error(msg, args);
            }

            @Override
            public void warn(Class<?> cls, String msg, Object... args) {
                // Same lookup as for errors, logged at warn level.
                loggers.computeIfAbsent(cls.getName(), k -> LogManager.getLogger(cls)).warn(msg, args);
            }

            @Override
            public void info(Class<?> cls, String msg, Object... args) {
                // Same lookup, logged at info level.
                loggers.computeIfAbsent(cls.getName(), k -> LogManager.getLogger(cls)).info(msg, args);
            }

            @Override
            public void debug(Class<?> cls, String msg, Object... args) {
                // Same lookup, logged at debug level, so output depends on that class's configured
                // level.
                loggers.computeIfAbsent(cls.getName(), k -> LogManager.getLogger(cls)).debug(msg, args);
            }

            @Override
            public void trace(Class<?> cls, String msg, Object... args) {
                // Same lookup, logged at trace level.
                loggers.computeIfAbsent(cls.getName(), k -> LogManager.getLogger(cls)).trace(msg, args);
            }
        };
        // The processor receives every service, both pools, the captured class loader and the
        // timing and storage settings. JSON conversion is supplied as two JsonConverter method
        // references, so the processor parses and writes JSON through that class.
        return new ProcessorImpl(applicationService, commandService, contextSourceService, containerService,
                executionContextService, loggerExtTools, moduleConfigurationService,
                moduleConfigurationSettingService, moduleConfigurationVariableService, moduleDefinitionService,
                moduleDefinitionTypeService, moduleDefinitionSettingService, shapeService, sourceFilterService,
                eventService, languageService,
                appProperties.getLogErrorPrint(),
                appProperties.getThreadPeriod(),
                appProperties.getDbLoadData(),
                appProperties.getDbSaveData(),
                appProperties.getThreadMaxWorkModulePeriodsDefault(),
                threadAsyncExecutor, mainClassLoader, appProperties.getThreadUpdatePeriod(), mainAsyncExecutor,
                appProperties.getAppUpdatePeriod(),
                JsonConverter::fromJson, JsonConverter::toJson);
    }
}
