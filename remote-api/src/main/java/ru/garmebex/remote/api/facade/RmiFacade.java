/*
 * Declares every operation the core offers to callers, grouped under the facade each prefix names.
 * Through RmiClientServiceImpl, each call travels as its method name plus the class names of its
 * declared parameter types. Overloads such as the several commandFacadeFind methods therefore
 * reach the server as distinct calls, and a null argument still selects the overload the caller
 * compiled against. Renaming a method or changing a parameter type, even from long to Long,
 * changes the name and type list the client sends. A declared IOException or Exception decides
 * whether a lost connection surfaces as a checked RemoteException or as an unchecked one.
 */
package ru.garmebex.remote.api.facade;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.FileDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.app.ApplicationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.dto.enumeration.ArchType;
import ru.garmebex.remote.api.dto.enumeration.OsType;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionThreadDTO;
import ru.garmebex.remote.api.dto.execution.ProcessDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterDTO;
import ru.garmebex.remote.api.dto.graphics.ShapeDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeElementDTO;
import ru.garmebex.remote.api.dto.utils.MessageDTO;
import ru.garmebex.remote.api.enumeration.MsgType;

/**
 * The one remote entry point of the system core. Each method is one operation of a core facade;
 * the name carries the facade as a prefix, so operations such as create or find of different
 * facades sit side by side. The same name may be overloaded by parameter types.
 * <p>
 * This is a plain interface, not a java.rmi.Remote: it declares no RemoteException, so local
 * callers use it directly. Remote clients reach it through RmiClientServiceImpl, which turns a
 * transport failure into an unchecked exception where a method declares no IOException.
 */
public interface RmiFacade {
    // ApplicationFacade
    List<ApplicationDTO> applicationFacadeGetAll();
    List<ApplicationDTO> applicationFacadeGetAllWork();
    List<ApplicationDTO> applicationFacadeGetAllExecutable();
    List<ApplicationDTO> applicationFacadeGetAllRoot();
    List<ApplicationDTO> applicationFacadeFind(ContainerDTO container);
    List<ApplicationDTO> applicationFacadeFindIncludeParents(ContainerDTO containerDTO);
    /**
     * The parameter is a boxed Long, sent as java.lang.Long, so a caller can pass null here; that
     * is not possible for the primitive long ids elsewhere.
     */
    ApplicationDTO applicationFacadeFindOne(Long id);
    ApplicationDTO applicationFacadeFindByName(String name);
    /**
     * The boxed Boolean reply passes through the proxy unchanged, including null, so callers that
     * unbox it must allow for that.
     */
    Boolean applicationFacadeIsWork(ApplicationDTO application);
    List<Long> applicationFacadeIsWorkAll();
    Boolean applicationFacadeMayExecute(ApplicationDTO application);
    ApplicationDTO applicationFacadeCreate(ApplicationDTO applicationDTO);
    ApplicationDTO applicationFacadeUpdate(ApplicationDTO applicationDTO);
    void applicationFacadeRemove(ApplicationDTO applicationDTO);
    /**
     * The result is a boxed Long, the same type that applicationFacadeStop and
     * applicationFacadeIsExecute take as their id.
     */
    Long applicationFacadeStart(ApplicationDTO applicationDTO);
    /**
     * async is a primitive boolean, sent as the type name boolean. Being void, the call returns
     * nothing, but a lost connection still raises UncheckedIOException because no IOException is
     * declared.
     */
    void applicationFacadeStop(ApplicationDTO applicationDTO, Long id, boolean async);
    void applicationFacadeStopAll(ApplicationDTO applicationDTO, boolean async);
    /**
     * Because Exception is declared, a lost connection reaches the caller as the RemoteException
     * itself, unwrapped; the same holds for the other methods here that declare Exception.
     */
    ApplicationDTO applicationFacadeImportApplication(long fileId, boolean force, String newName) throws Exception;
    String applicationFacadeCheckForImport(long fileId, boolean force) throws Exception;
    /**
     * The return is a primitive long: the proxy unboxes the reply, so a null reply would throw
     * NullPointerException, which the Long-returning methods do not.
     */
    long applicationFacadeExportApplication(ApplicationDTO application) throws Exception;
    String applicationFacadeGetExtension();
    List<ApplicationDTO> applicationFacadeFindChilds(ApplicationDTO application);
    boolean applicationFacadeIsExecute(ApplicationDTO applicationDTO, Long id);
    boolean applicationFacadeIsExecutable(ApplicationDTO applicationDTO);
    String applicationFacadeGetPathName(ApplicationDTO applicationDTO);
    String applicationFacadeGetNickName();
    /**
     * This void call reports nothing back; a lost connection shows up only as
     * UncheckedIOException.
     */
    void applicationFacadeSetNickName(String nick);
    ApplicationDTO applicationFacadeFindByPath(String pathName);

    // CodeFacade
    String codeFacadeGetCode(ContainerDTO container, boolean force);
    /**
     * No checked exception is declared, so a lost connection arrives as UncheckedIOException,
     * never as RemoteException.
     */
    void codeFacadeExecuteCommands(String inputString, ContainerDTO rootContainer);

    // CommandFacade
    List<CommandDTO> commandFacadeFindLast(ModuleConfigurationDTO moduleConfiguration, int limit);
    /**
     * The findLast overloads differ only in the type of their first parameter
     * (ModuleConfigurationDTO, ExecutionContextDTO or ContainerDTO). That type's name is sent, so
     * a null first argument still reaches this overload.
     */
    List<CommandDTO> commandFacadeFindLast(ExecutionContextDTO executionContext, int limit);
    /**
     * The Date overloads of commandFacadeFind travel as java.util.Date and the Long overloads as
     * java.lang.Long, so each pair is a separate server call even when both bounds are null.
     */
    List<CommandDTO> commandFacadeFind(ModuleConfigurationDTO moduleConfiguration, Date start, Date end);
    List<CommandDTO> commandFacadeFind(ExecutionContextDTO executionContextDTO, Date start, Date end);
    /**
     * This returns a single Long, the same type that commandFacadeGetFullById takes as position;
     * the Container variant returns a Map keyed by Long.
     */
    Long commandFacadeGetLastCommandPosition(ModuleConfigurationDTO moduleConfiguration);
    Map<Long, Long> commandFacadeGetLastCommandPositions(ContainerDTO containerDTO);
    List<CommandDTO> commandFacadeFind(ModuleConfigurationDTO moduleConfiguration, Long start, Long end);
    List<CommandDTO> commandFacadeFind(ExecutionContextDTO executionContext, Long start, Long end);
    int commandFacadeCount(ModuleConfigurationDTO moduleConfiguration);
    /**
     * In this filtering overload strEqual is primitive and always present, while str, min, max and
     * contextPath are boxed or reference types that callers may pass as null.
     */
    List<CommandDTO> commandFacadeFind(ModuleConfigurationDTO moduleConfiguration, Date start, Date end,
            boolean strEqual, String str, Double min, Double max, String contextPath);
    List<CommandDTO> commandFacadeFind(ExecutionContextDTO executionContext, Date start, Date end, boolean strEqual,
            String str, Double min, Double max, String contextPath);
    /**
     * The reply is a Map keyed by Long with Integer values, so callers unboxing a value must
     * handle keys absent from the map.
     */
    Map<Long, Integer> commandFacadeGetLastStatus(ContainerDTO containerDTO);
    /**
     * position has the Long type returned by commandFacadeGetLastCommandPosition.
     */
    CommandDTO commandFacadeGetFullById(ModuleConfigurationDTO moduleConfiguration, Long position);
    List<CommandDTO> commandFacadeFindLast(ContainerDTO container, int limit);
    int commandFacadeCount(ContainerDTO container);
    /**
     * This is the ContainerDTO counterpart of the Long-range finds above; its name and parameter
     * types match none of the others.
     */
    List<CommandDTO> commandFacadeFind(ContainerDTO container, Long start, Long end);

    // ContainerFacade
    List<ContainerDTO> containerFacadeGetAllRoot();
    /**
     * containerFacadeFind(Long) and containerFacadeFind(String) differ only in parameter type. A
     * bare null in Java source is ambiguous between them and needs a cast, and the cast type is
     * what the client then sends.
     */
    ContainerDTO containerFacadeFind(Long id);
    /**
     * The path comes before the root here, unlike executionContextFacadeFindByPath; the parameter
     * types differ, so swapped arguments fail to compile.
     */
    ContainerDTO containerFacadeFindByPath(String pathName, ContainerDTO root);
    ContainerDTO containerFacadeFind(String name);
    List<ContainerDTO> containerFacadeFindChilds(ContainerDTO container);
    ContainerDTO containerFacadeCreate(ContainerDTO container);
    ContainerDTO containerFacadeUpdate(ContainerDTO container);
    ContainerDTO containerFacadeRemove(ContainerDTO container);
    /**
     * Exception is declared, so a transport failure arrives as a RemoteException rather than an
     * unchecked wrapper.
     */
    ContainerDTO containerFacadeImportContainer(ContainerDTO parentContainer, long fileId) throws Exception;
    /**
     * This returns a primitive long and declares Exception, so connection failures stay checked
     * and a null reply cannot be returned.
     */
    long containerFacadeExportContainer(ContainerDTO container) throws Exception;
    String containerFacadeGetPathName(ContainerDTO container, ContainerDTO rootContainer);
    String containerFacadeGetExtension();
    ContainerDTO containerFacadeCopy(ContainerDTO origin, ContainerDTO targetParent);

    // ContextSourceFacade
    ContextSourceDTO contextSourceFacadeCreate(ContextSourceDTO contextSource);
    ContextSourceDTO contextSourceFacadeUpdate(ContextSourceDTO contextSource);
    ContextSourceDTO contextSourceFacadeDelete(ContextSourceDTO contextSource);
    List<ContextSourceDTO> contextSourceFacadeFind(ExecutionContextDTO executionContext);
    /**
     * This overload returns a Map keyed by Long with a list per key, where the ExecutionContextDTO
     * overload returns one flat list.
     */
    Map<Long, List<ContextSourceDTO>> contextSourceFacadeFind(ContainerDTO rootContainer);
    ContextSourceDTO contextSourceFacadeFindOne(Long id);
    String contextSourceGetPathName(ContextSourceDTO contextSource, ContainerDTO rootContainer);
    /**
     * The return is plain Object: the server's value crosses RMI only if it is Serializable and
     * its class is loadable by the client, and callers must cast it.
     */
    Object contextSourceGetSource(ContextSourceDTO contextSource, ExecutionContextDTO executionContext);
    /**
     * Copy and move share the same three parameter types; targetParent is a ContextSourceDTO and
     * so may be null where the call allows it.
     */
    ContextSourceDTO contextSourceCopy(ContextSourceDTO origin, ExecutionContextDTO targetExecutionContext,
            ContextSourceDTO targetParent);
    ContextSourceDTO contextSourceMove(ContextSourceDTO origin, ExecutionContextDTO targetExecutionContext,
            ContextSourceDTO targetParent);
    List<ContextSourceDTO> contextSourceFindBySource(ExecutionContextDTO executionContext);
    List<ContextSourceDTO> contextSourceFindBySource(ModuleConfigurationDTO moduleConfiguration);
    /**
     * The SourceFilter operations sit in this group but carry no Facade in their prefix, so their
     * wire names start with sourceFilter.
     */
    SourceFilterDTO sourceFilterCreate(SourceFilterDTO sourceFilterDTO);
    SourceFilterDTO sourceFilterUpdate(SourceFilterDTO sourceFilterDTO);
    SourceFilterDTO sourceFilterDelete(SourceFilterDTO sourceFilterDTO);
    List<SourceFilterDTO> sourceFilterFind(ContextSourceDTO contextSource);
    SourceFilterDTO sourceFilterFindOne(Long id);
    String sourceFilterGetPathName(SourceFilterDTO sourceFilterDTO, ContainerDTO rootContainer);

    // ExecutionContextFacade
    ExecutionContextDTO executionContextFacadeCreate(ExecutionContextDTO executionContext);
    ExecutionContextDTO executionContextFacadeUpdate(ExecutionContextDTO executionContext);
    ExecutionContextDTO executionContextFacadeDelete(ExecutionContextDTO executionContext);
    List<ExecutionContextDTO> executionContextFacadeFind(ModuleConfigurationDTO moduleConfiguration);
    Map<Long, List<ExecutionContextDTO>> executionContextFacadeFind(ContainerDTO rootContainer);
    ExecutionContextDTO executionContextFacadeFind(Long id);
    /**
     * This overload adds a String name to the ModuleConfigurationDTO overload; the two are told
     * apart by the number of parameter type names sent.
     */
    ExecutionContextDTO executionContextFacadeFind(ModuleConfigurationDTO moduleConfiguration, String name);
    String executionContextFacadeGetPathName(ExecutionContextDTO executionContext, ContainerDTO rootContainer);
    /**
     * The root comes before the path here, the reverse of containerFacadeFindByPath.
     */
    ExecutionContextDTO executionContextFacadeFindByPath(ContainerDTO rootContainer, String pathName);
    /**
     * These copy and move methods carry no Facade in their prefix even though they belong to this
     * group.
     */
    ExecutionContextDTO executionContextCopy(ExecutionContextDTO executionContext, ModuleConfigurationDTO targetModule);
    ExecutionContextDTO executionContextMove(ExecutionContextDTO executionContext, ModuleConfigurationDTO targetModule);
    List<ExecutionContextDTO> executionContextGetCallers(ExecutionContextDTO executionContext);

    // ExecutionFacade
    List<ExecutionThreadDTO> executionFacadeGetAllExecutionThreadWorks();
    List<ProcessDTO> executionFacadeGetAllProcessWorks();
    ProcessDTO executionFacadeFindProcess(ModuleConfigurationDTO moduleConfiguration);
    /**
     * CommandType is an enum, and Java serialization sends enums by constant name, so reordering
     * its constants does not change what the server receives.
     */
    ExecutionThreadDTO executionFacadeExecute(ModuleConfigurationDTO moduleConfiguration, CommandType command,
            String executionContextName);
    /**
     * The return is a primitive boolean; the proxy unboxes the reply, so a null reply raises
     * NullPointerException in the caller.
     */
    boolean executionFacadeIsExecute(ExecutionThreadDTO executionThread);
    List<ProcessDTO> executionFacadeStopAll(ContainerDTO container);
    /**
     * executionFacadeStop has three overloads, for ModuleConfigurationDTO, ProcessDTO and
     * ExecutionThreadDTO; the last is void and returns no ProcessDTO.
     */
    ProcessDTO executionFacadeStop(ModuleConfigurationDTO moduleConfiguration);
    ProcessDTO executionFacadeStop(ProcessDTO process);
    void executionFacadeStop(ExecutionThreadDTO executionThread);
    /**
     * This call takes no arguments and returns nothing, so it is sent with empty type and argument
     * arrays.
     */
    void executionFacadeExecuteNewCommands();
    List<CommandDTO> executionFacadeGetCurrentWorkCommands(ProcessDTO processDTO);
    List<CommandDTO> executionFacadeGetCurrentCommandStockToList(ExecutionThreadDTO executionThread);

    // ModuleConfigurationFacade
    ModuleConfigurationDTO moduleConfigurationFacadeCreate(ModuleConfigurationDTO moduleConfiguration);
    ModuleConfigurationDTO moduleConfigurationFacadeUpdate(ModuleConfigurationDTO moduleConfiguration);
    ModuleConfigurationDTO moduleConfigurationFacadeMove(ModuleConfigurationDTO origin, ContainerDTO newContainer);
    ModuleConfigurationDTO moduleConfigurationFacadeDelete(ModuleConfigurationDTO moduleConfiguration);
    List<ModuleConfigurationDTO> moduleConfigurationFacadeFind(ContainerDTO container);
    /**
     * This overload differs from the ContainerDTO one only by parameter type, and a null argument
     * goes to the overload chosen at compile time.
     */
    List<ModuleConfigurationDTO> moduleConfigurationFacadeFind(ApplicationDTO application);
    ModuleConfigurationDTO moduleConfigurationFacadeFind(Long id);
    ModuleConfigurationDTO moduleConfigurationFacadeFind(ContainerDTO container, String name);
    String moduleConfigurationFacadeGetPathName(ModuleConfigurationDTO moduleConfiguration, ContainerDTO rootContainer);
    ModuleConfigurationDTO moduleConfigurationFacadeFindByPath(ContainerDTO rootContainer, String pathName);
    /**
     * IOException is declared, and RemoteException is an IOException, so a lost connection reaches
     * the caller unwrapped; the same holds for the four work-directory methods that follow.
     */
    List<String> moduleConfigurationFacadeGetFileNamesInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
            String path) throws IOException;
    List<FileDTO> moduleConfigurationFacadeDirFolder(ModuleConfigurationDTO moduleConfiguration,
            String path) throws IOException;
    boolean moduleConfigurationFacadeIsFileExist(ModuleConfigurationDTO moduleConfiguration,
            String path) throws IOException;
    /**
     * The return is a primitive long, the same type that
     * moduleConfigurationFacadeUploadFileInWorkDirectory takes as fileId.
     */
    long moduleConfigurationFacadeDownloadFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
            String path) throws IOException;
    void moduleConfigurationFacadeUploadFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration, String path,
            String name, long fileId) throws IOException;
    /**
     * Unlike its neighbours above, this method and the rename and unzip methods declare no
     * IOException, so a connection failure here comes as UncheckedIOException.
     */
    boolean moduleConfigurationFacadeRemoveFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration, String path);
    boolean moduleConfigurationFacadeRenameFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
            String path, String pathNew);
    /**
     * overwrite is primitive and is always sent; it is never null.
     */
    boolean moduleConfigurationFacadeUnzipFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
            String path, boolean overwrite);
    ModuleConfigurationDTO moduleConfigurationFacadeCopy(ModuleConfigurationDTO origin, ContainerDTO targetContainer);
    /**
     * This method carries no Facade in its prefix, and it declares no IOException even though it
     * deals with a work directory.
     */
    String moduleConfigurationGetWorkDirectory(ModuleConfigurationDTO moduleConfiguration, String path);

    // ModuleConfigurationSettingFacade
    ModuleConfigurationSettingDTO moduleConfigurationSettingFacadeChange(ModuleConfigurationSettingDTO setting);
    ModuleConfigurationSettingDTO moduleConfigurationSettingFacadeFindOne(Long id);
    List<ModuleConfigurationSettingDTO> moduleConfigurationSettingFacadeFind(
            ModuleConfigurationDTO moduleConfiguration);
    /**
     * This overload takes a ModuleDefinitionDTO instead of a ModuleConfigurationDTO; only that
     * type name tells the two apart on the wire.
     */
    List<ModuleConfigurationSettingDTO> moduleConfigurationSettingFacadeFind(ModuleDefinitionDTO moduleDefinitionDTO);
    ModuleConfigurationSettingDTO moduleConfigurationSettingFacadeFind(ModuleConfigurationDTO moduleConfiguration,
            String name);
    String moduleConfigurationSettingFacadeGetPathName(ModuleConfigurationSettingDTO setting, ContainerDTO root);
    /**
     * The path comes first and the root second, as in containerFacadeFindByPath.
     */
    ModuleConfigurationSettingDTO moduleConfigurationSettingFacadeFindByPath(String pathName, ContainerDTO root);

    // ModuleConfigurationVariableFacade
    ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeCreateOrChange(
            ModuleConfigurationVariableDTO variable);
    ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeRemove(ModuleConfigurationVariableDTO variable);
    ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeFindOne(Long id);
    List<ModuleConfigurationVariableDTO> moduleConfigurationVariableFacadeFind(
            ModuleConfigurationDTO moduleConfiguration);
    ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeFind(ModuleConfigurationDTO moduleConfiguration,
            String varName);
    String moduleConfigurationVariableFacadeGetPathName(ModuleConfigurationVariableDTO variable, ContainerDTO root);
    ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeFindByPath(String pathName, ContainerDTO root);

    // ModuleDefinitionFacade
    List<ModuleDefinitionDTO> moduleDefinitionFacadeFindAll();
    ModuleDefinitionDTO moduleDefinitionFacadeFind(String name);
    /**
     * The parameter is sent under the erased type name java.util.List, so the String element type
     * takes no part in choosing the server method.
     */
    List<ModuleDefinitionDTO> moduleDefinitionFacadeFind(List<String> names);
    /**
     * Exception is declared here and IOException on the load method, and both let a
     * RemoteException through unwrapped.
     */
    String moduleDefinitionFacadeCheckForImport(long fileId) throws Exception;
    ModuleDefinitionDTO moduleDefinitionFacadeLoad(String name, long fileId, boolean force) throws IOException;
    void moduleDefinitionFacadeRemove(ModuleDefinitionDTO moduleDefinition);
    List<ModuleDefinitionDTO> moduleDefinitionFacadeGetDependency(ModuleDefinitionDTO moduleDefinition);
    String moduleDefinitionFacadeGetExtension();

    // ModuleDefinitionExampleFacade
    List<ModuleDefinitionExampleDTO> moduleDefinitionExampleFacadeFind(ModuleDefinitionDTO moduleDefinition);

    // ModuleDefinitionTypeFacade
    List<ModuleDefinitionTypeDTO> moduleDefinitionTypeFacadeFind(ModuleDefinitionDTO moduleDefinition);
    /**
     * The reply is a Map keyed by String, each key holding a list of types.
     */
    Map<String, List<ModuleDefinitionTypeDTO>> moduleDefinitionTypeFacadeFindAll();
    /**
     * The return is a primitive long with no exception declared, so a lost connection comes as
     * UncheckedIOException.
     */
    long moduleDefinitionGetData(ModuleDefinitionDTO moduleDefinition);

    // SystemFacade
    String systemFacadeGetSystemVersion();
    String systemFacadeGetApiVersion();
    Long systemFacadeCurrentTactCounter();
    /**
     * code is a primitive int and is always sent.
     */
    void systemFacadeStop(int code);
    Integer systemFacadeCountActiveThreads();
    Integer systemFacadeCountOtherActiveThreads();
    /**
     * Every element of parameters crosses RMI by serialization, so each must be Serializable or
     * null; their types are not part of the sent signature, which names only java.util.List.
     */
    CommandDTO systemFacadeExecute(ModuleConfigurationDTO moduleConfigurationDTO,
            ExecutionContextDTO executionContextDTO, CommandType command, List<Object> parameters);
    /**
     * The return is a boxed Boolean and may be null, and IOException lets transport failures
     * through as RemoteException.
     */
    Boolean systemFacadeUpdate(long fileId) throws IOException;
    Long systemFacadeGetUsedMemory();
    void systemFacadeFreeMemory();
    /**
     * position is boxed and may be null; the reply is a Map keyed by String with Long values.
     */
    Map<String, Long> systemFacadeReadLog(Long position) throws IOException;
    /**
     * The return is a primitive double, so a null reply cannot be represented and the proxy would
     * raise NullPointerException.
     */
    double systemFacadeGetProcessCpuLoad();
    double systemFacadeGetSystemCpuLoad();
    /**
     * Both enum results are serialized by constant name and so survive a change in constant order.
     */
    OsType systemFacadeGetOs();
    ArchType systemFacadeGetArch();
    /**
     * The result is a boxed Long, while the following processing-file methods take their id as a
     * primitive long.
     */
    Long systemFacadeProcessingFileCreate(String prefix, String suffix);
    /**
     * The whole addition array is serialized into one request, so splitting content over several
     * appends keeps each request smaller.
     */
    boolean systemFacadeProcessingFileAppend(long id, byte[] addition);
    /**
     * start is a long but count is an int, so one read can name at most Integer.MAX_VALUE bytes,
     * and the reply array is sent whole.
     */
    byte[] systemFacadeProcessingFileRead(long id, long start, int count);
    long systemFacadeProcessingFileSize(long id);
    boolean systemFacadeProcessingFileDelete(long id);
    /**
     * The return is plain Object, so the caller casts the result.
     */
    Object systemFacadeValueUtilsCreateObjectVariableFromString(ValueType type, String variable);
    /**
     * The IValue argument crosses as a serialized object, so its concrete class must be
     * Serializable and loadable by the server.
     */
    String systemFacadeValueUtilsToString(IValue variable);

    // ShapeFacade
    List<ShapeDTO> shapeFacadeGetAllRoot();
    ShapeDTO shapeFacadeFind(Long id);
    List<ShapeDTO> shapeFacadeFind(ContainerDTO container);
    ShapeDTO shapeFacadeCreate(ShapeDTO shapeDTO);
    ShapeDTO shapeFacadeUpdate(ShapeDTO shapeDTO);
    ShapeDTO shapeFacadeRemove(ShapeDTO shapeDTO);
    /**
     * This shapeFacadeUpdate overload takes a root and a list and returns nothing, unlike the
     * ShapeDTO overload that returns the updated shape.
     */
    void shapeFacadeUpdate(ContainerDTO root, List<ShapeDTO> shapeDTOS);
    Long shapeFacadeGetContainerLastChange(ContainerDTO container);
    /**
     * This call has no arguments and no result, and it raises UncheckedIOException if the
     * connection fails.
     */
    void shapeFacadeCleanCache();

    // MessageFacade
    MessageDTO messageFacadeCreate(MsgType typeMessage, Long id, MessageDTO message);
    MessageDTO messageFacadeUpdate(MessageDTO message);
    /**
     * This is the list form of messageFacadeCreate, with the same MsgType and owner id pair.
     */
    List<MessageDTO> messageFacadeCreateOrUpdate(MsgType typeMessage, Long id, List<MessageDTO> messages);
    /**
     * This uses the same MsgType and owner id pair as create and createOrUpdate.
     */
    void messageFacadeRemove(MsgType typeMessage, Long id, MessageDTO message);
    MessageDTO messageFacadeFindOne(Long id);
    /**
     * lang is a plain String, whereas the client's own language travels as a java.util.Locale only
     * at login.
     */
    MessageDTO messageFacadeGetModuleCopyrightAndLicense(ModuleDefinitionDTO moduleDefinition, String lang);
    List<MessageDTO> messageFacadeGetAllModuleCopyrightAndLicense(ModuleDefinitionDTO moduleDefinition);
    /**
     * Each Get method takes a lang and returns one MessageDTO, while its GetAll partner takes no
     * lang and returns a list.
     */
    MessageDTO messageFacadeGetModuleDescription(ModuleDefinitionDTO moduleDefinition, String lang);
    List<MessageDTO> messageFacadeGetAllModuleDescription(ModuleDefinitionDTO moduleDefinition);
    MessageDTO messageFacadeGetModuleHelp(ModuleDefinitionDTO moduleDefinition, String lang);
    List<MessageDTO> messageFacadeGetAllModuleHelp(ModuleDefinitionDTO moduleDefinition);
    /**
     * This adds a String name before lang, to pick which setting of the module is described.
     */
    MessageDTO messageFacadeGetModuleSettingDescription(ModuleDefinitionDTO moduleDefinition, String name, String lang);
    List<MessageDTO> messageFacadeGetAllModuleSettingDescription(ModuleDefinitionDTO moduleDefinition, String name);
    MessageDTO messageFacadeGetModuleExampleDescription(ModuleDefinitionExampleDTO moduleDefinitionExample,
            String lang);
    List<MessageDTO> messageFacadeGetAllModuleExampleDescription(ModuleDefinitionExampleDTO moduleDefinitionExample);
    MessageDTO messageFacadeGetModuleTypeDescription(ModuleDefinitionTypeDTO moduleDefinitionType, String lang);
    List<MessageDTO> messageFacadeGetAllModuleTypeDescription(ModuleDefinitionTypeDTO moduleDefinitionType);
    MessageDTO messageFacadeGetModuleTypeElementDescription(
            ModuleDefinitionTypeElementDTO moduleDefinitionTypeElement, String lang);
    List<MessageDTO> messageFacadeGetAllModuleTypeElementDescription(
            ModuleDefinitionTypeElementDTO moduleDefinitionTypeElement);
    MessageDTO messageFacadeGetApplicationDescription(ApplicationDTO applicationDTO, String lang);
    List<MessageDTO> messageFacadeGetAllApplicationDescription(ApplicationDTO applicationDTO);
    MessageDTO messageFacadeGetApplicationCopyrightAndLicense(ApplicationDTO applicationDTO, String lang);
    List<MessageDTO> messageFacadeGetAllApplicationCopyrightAndLicense(ApplicationDTO applicationDTO);
    MessageDTO messageFacadeGetApplicationSettingDescription(ApplicationSettingDTO applicationSettingDTO, String lang);
    List<MessageDTO> messageFacadeGetAllApplicationSettingDescription(ApplicationSettingDTO applicationSettingDTO);
    MessageDTO messageFacadeGetSettingDescription(ModuleConfigurationSettingDTO moduleConfigurationSettingDTO,
            String lang);
    List<MessageDTO> messageFacadeGetAllSettingDescription(ModuleConfigurationSettingDTO moduleConfigurationSettingDTO);
    /**
     * This takes the same MsgType and owner id pair as messageFacadeCreate and returns a String.
     */
    String messageFacadeGetKey(MsgType messageType, Long id);
}
