/*
 * Exposes the server's operations as one flat set of methods for the RmiFacade interface. Each
 * method hands its arguments unchanged to one of seventeen injected facades and returns that
 * facade's result as is. Method names encode the target, so applicationFacadeStart goes to
 * ApplicationFacade.start, though some names drop the word Facade. The object holds no mutable
 * state of its own: the constructor fills final references once, and no method reads or writes
 * anything else. Ordering rules, validation and locking therefore all come from the delegates, and
 * checked exceptions declared here pass through without being caught, logged or wrapped.
 */
package ru.garmebex.core.facade;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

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
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Any logic added to a method here would apply only to calls made through this class, not to
 * direct calls on the delegate. Keep each method a single forwarding call so both paths behave the
 * same.
 */
public class RmiFacadeImpl implements RmiFacade {
    /**
     * The logger is built from getClass() rather than a class literal, so a subclass would log
     * under its own name.
     */
    private final Logger logger = LogManager.getLogger(this.getClass());
    /**
     * Each facade reference is final and set only in the constructor, so the routing from method
     * to delegate cannot change after construction. This class adds no locking; whether concurrent
     * calls are handled correctly depends on each delegate.
     */
    private final ApplicationFacade applicationFacade;
    private final CodeFacade codeFacade;
    private final CommandFacade commandFacade;
    private final ContainerFacade containerFacade;
    private final ContextSourceFacade contextSourceFacade;
    private final ExecutionContextFacade executionContextFacade;
    private final ExecutionFacade executionFacade;
    private final ModuleConfigurationFacade moduleConfigurationFacade;
    private final ModuleConfigurationSettingFacade moduleConfigurationSettingFacade;
    private final ModuleConfigurationVariableFacade moduleConfigurationVariableFacade;
    private final ModuleDefinitionFacade moduleDefinitionFacade;
    private final ModuleDefinitionExampleFacade moduleDefinitionExampleFacade;
    private final ModuleDefinitionTypeFacade moduleDefinitionTypeFacade;
    private final SystemFacade systemFacade;
    private final ShapeFacade shapeFacade;
    private final SourceFilterFacade sourceFilterFacade;
    private final MessageFacade messageFacade;

    public RmiFacadeImpl(ApplicationFacade applicationFacade, CodeFacade codeFacade, CommandFacade commandFacade,
                         ContainerFacade containerFacade, ContextSourceFacade contextSourceFacade,
                         ExecutionContextFacade executionContextFacade, ExecutionFacade executionFacade,
                         ModuleConfigurationFacade moduleConfigurationFacade,
                         ModuleConfigurationSettingFacade moduleConfigurationSettingFacade,
                         ModuleConfigurationVariableFacade moduleConfigurationVariableFacade,
                         ModuleDefinitionFacade moduleDefinitionFacade,
                         ModuleDefinitionExampleFacade moduleDefinitionExampleFacade,
                         ModuleDefinitionTypeFacade moduleDefinitionTypeFacade, SystemFacade systemFacade,
                         ShapeFacade shapeFacade, SourceFilterFacade sourceFilterFacade, MessageFacade messageFacade) {

        // Arguments are stored without null checks, so a missing delegate is not noticed at
        // construction. It surfaces as a NullPointerException the first time a method routed to
        // that field runs. For example, passing null for shapeFacade makes every shape method fail
        // while all the others still work. Because the seventeen parameter types differ, swapping
        // two arguments fails to compile unless one type is assignable to the other.
        this.applicationFacade = applicationFacade;
        this.codeFacade = codeFacade;
        this.commandFacade = commandFacade;
        this.containerFacade = containerFacade;
        this.contextSourceFacade = contextSourceFacade;
        this.executionContextFacade = executionContextFacade;
        this.executionFacade = executionFacade;
        this.moduleConfigurationFacade = moduleConfigurationFacade;
        this.moduleConfigurationSettingFacade = moduleConfigurationSettingFacade;
        this.moduleConfigurationVariableFacade = moduleConfigurationVariableFacade;
        this.moduleDefinitionFacade = moduleDefinitionFacade;
        this.moduleDefinitionExampleFacade = moduleDefinitionExampleFacade;
        this.moduleDefinitionTypeFacade = moduleDefinitionTypeFacade;
        this.systemFacade = systemFacade;
        this.shapeFacade = shapeFacade;
        this.sourceFilterFacade = sourceFilterFacade;
        this.messageFacade = messageFacade;
    }

    // ApplicationFacade
    public List<ApplicationDTO> applicationFacadeGetAll() {
        // Application operations cover lookups, lifecycle, import and export, and naming, all
        // routed to applicationFacade. The four getAll variants take no argument and differ only
        // in which delegate query they call, so the filtering lives entirely in the delegate.
        return applicationFacade.getAll();
    }

    public List<ApplicationDTO> applicationFacadeGetAllWork() {
        return applicationFacade.getAllWork();
    }

    public List<ApplicationDTO> applicationFacadeGetAllExecutable() {
        return applicationFacade.getAllExecutable();
    }

    public List<ApplicationDTO> applicationFacadeGetAllRoot() {
        return applicationFacade.getAllRoot();
    }

    /**
     * find and findIncludeParents both take a container. Which applications each one includes is
     * decided by the delegate, not here.
     */
    public List<ApplicationDTO> applicationFacadeFind(ContainerDTO container) {
        return applicationFacade.find(container);
    }

    public List<ApplicationDTO> applicationFacadeFindIncludeParents(ContainerDTO containerDTO) {
        return applicationFacade.findIncludeParents(containerDTO);
    }

    /**
     * findOne, findByName and findByPath are separate entry points by id, name and path. The Long
     * id is boxed, so a null can reach the delegate, and what that yields is up to it.
     */
    public ApplicationDTO applicationFacadeFindOne(Long id) {
        return applicationFacade.findOne(id);
    }

    @Override
    public ApplicationDTO applicationFacadeFindByName(String name) {
        return applicationFacade.findByName(name);
    }

    /**
     * isWork answers for one application with a boxed Boolean. isWorkAll takes no argument and
     * returns a list of Long values in a single call, so a caller can use it instead of one isWork
     * call per application.
     */
    public Boolean applicationFacadeIsWork(ApplicationDTO application) {
        return applicationFacade.isWork(application);
    }

    public List<Long> applicationFacadeIsWorkAll() {
        return applicationFacade.isWorkAll();
    }

    /**
     * mayExecute, isExecutable and isExecute are three separate delegate checks. Only isExecute
     * also takes a Long id, the same type that applicationFacadeStart returns and that stop
     * accepts.
     */
    public Boolean applicationFacadeMayExecute(ApplicationDTO application) {
        return applicationFacade.mayExecute(application);
    }

    public ApplicationDTO applicationFacadeCreate(ApplicationDTO applicationDTO) {
        return applicationFacade.create(applicationDTO);
    }

    public ApplicationDTO applicationFacadeUpdate(ApplicationDTO applicationDTO) {
        return applicationFacade.update(applicationDTO);
    }

    public void applicationFacadeRemove(ApplicationDTO applicationDTO) {
        applicationFacade.remove(applicationDTO);
    }

    /**
     * The Long returned by start is passed through untouched. Its meaning, and whether it can be
     * null, are set by the delegate.
     */
    @Override
    public Long applicationFacadeStart(ApplicationDTO applicationDTO) {
        return applicationFacade.start(applicationDTO);
    }

    /**
     * The async flag is forwarded as is for both stop and stopAll. Both return void either way, so
     * a caller cannot learn from a return value when an asynchronous stop has finished.
     */
    public void applicationFacadeStop(ApplicationDTO applicationDTO, Long id, boolean async) {
        applicationFacade.stop(applicationDTO, id, async);
    }

    public void applicationFacadeStopAll(ApplicationDTO applicationDTO, boolean async) {
        applicationFacade.stopAll(applicationDTO, async);
    }

    /**
     * Because this is an override declaring throws Exception, the inherited declaration must also
     * allow Exception, and any checked failure from the delegate reaches the caller unchanged. The
     * force flag and newName are passed straight on, with no defaulting here when newName is null
     * or empty.
     */
    @Override
    public ApplicationDTO applicationFacadeImportApplication(long fileId, boolean force, String newName)
            throws Exception {
        return applicationFacade.importApplication(fileId, force, newName);
    }

    /**
     * checkForImport takes the same fileId and force values as importApplication, so a caller can
     * pass identical arguments to both. Its String result comes straight from the delegate.
     */
    public String applicationFacadeCheckForImport(long fileId, boolean force) throws Exception {
        return applicationFacade.checkForImport(fileId, force);
    }

    /**
     * The primitive long return type means the caller can never receive null here, unlike the
     * boxed Long from applicationFacadeStart.
     */
    public long applicationFacadeExportApplication(ApplicationDTO application) throws Exception {
        return applicationFacade.exportApplication(application);
    }

    /**
     * This getExtension, containerFacadeGetExtension and moduleDefinitionFacadeGetExtension are
     * three separate delegate calls, so each can report its own extension.
     */
    public String applicationFacadeGetExtension() {
        return applicationFacade.getExtension();
    }

    public List<ApplicationDTO> applicationFacadeFindChilds(ApplicationDTO application) {
        return applicationFacade.findChilds(application);
    }

    @Override
    public boolean applicationFacadeIsExecute(ApplicationDTO applicationDTO, Long id) {
        return applicationFacade.isExecute(applicationDTO, id);
    }

    public boolean applicationFacadeIsExecutable(ApplicationDTO applicationDTO) {
        return applicationFacade.isExecutable(applicationDTO);
    }

    /**
     * This getPathName takes only the application. The container, context source, execution
     * context, setting and variable versions also take a root container.
     */
    public String applicationFacadeGetPathName(ApplicationDTO applicationDTO) {
        return applicationFacade.getPathName(applicationDTO);
    }

    /**
     * getNickName and setNickName form a get/set pair with no field in this class; the value is
     * stored wherever the delegate keeps it.
     */
    public String applicationFacadeGetNickName() {
        return applicationFacade.getNickName();
    }

    public void applicationFacadeSetNickName(String nick) {
        applicationFacade.setNickName(nick);
    }

    public ApplicationDTO applicationFacadeFindByPath(String pathName) {
        return applicationFacade.findByPath(pathName);
    }

    //CodeFacade
    public String codeFacadeGetCode(ContainerDTO container, boolean force) {
        // getCode returns a String for a container and forwards the force flag. executeCommands
        // hands an input string and a root container to the same codeFacade.
        return codeFacade.getCode(container, force);
    }

    /**
     * executeCommands returns void and declares no checked exception, so a caller learns of a
     * failure only through an unchecked exception thrown by the delegate.
     */
    @Override
    public void codeFacadeExecuteCommands(String inputString, ContainerDTO rootContainer) {
        codeFacade.executeCommands(inputString, rootContainer);
    }

    //CommandFacade
    public List<CommandDTO> commandFacadeFindLast(ModuleConfigurationDTO moduleConfiguration, int limit) {
        // Command history queries come in parallel overloads for a module configuration, an
        // execution context and a container. Java picks the overload at compile time from the
        // static argument type, so a literal null as the first argument is ambiguous and will not
        // compile.
        return commandFacade.findLast(moduleConfiguration, limit);
    }

    public List<CommandDTO> commandFacadeFindLast(ExecutionContextDTO executionContext, int limit) {
        return commandFacade.findLast(executionContext, limit);
    }

    /**
     * The Date-range and Long-range versions of commandFacadeFind share a name and an arity. A
     * call such as commandFacadeFind(moduleConfiguration, null, null) is ambiguous between them
     * and fails to compile, so a caller must write (Date) null or (Long) null.
     */
    public List<CommandDTO> commandFacadeFind(ModuleConfigurationDTO moduleConfiguration, Date start, Date end) {
        return commandFacade.find(moduleConfiguration, start, end);
    }

    public List<CommandDTO> commandFacadeFind(ExecutionContextDTO executionContextDTO, Date start, Date end) {
        return commandFacade.find(executionContextDTO, start, end);
    }

    /**
     * This forwards to the delegate's getLastCommandPositions. Overload resolution on the
     * ModuleConfigurationDTO argument picks the version that returns one Long; the container
     * version below returns a Map from Long to Long.
     */
    public Long commandFacadeGetLastCommandPosition(ModuleConfigurationDTO moduleConfiguration) {
        return commandFacade.getLastCommandPositions(moduleConfiguration);
    }

    public Map<Long, Long> commandFacadeGetLastCommandPositions(ContainerDTO containerDTO) {
        return commandFacade.getLastCommandPositions(containerDTO);
    }

    public List<CommandDTO> commandFacadeFind(ModuleConfigurationDTO moduleConfiguration, Long start, Long end) {
        return commandFacade.find(moduleConfiguration, start, end);
    }

    public List<CommandDTO> commandFacadeFind(ExecutionContextDTO executionContext, Long start, Long end) {
        return commandFacade.find(executionContext, start, end);
    }

    /**
     * count returns a primitive int, so the result type cannot represent anything above
     * Integer.MAX_VALUE, which is 2147483647.
     */
    public int commandFacadeCount(ModuleConfigurationDTO moduleConfiguration) {
        return commandFacade.count(moduleConfiguration);
    }

    /**
     * This eight-argument find adds a string test, a numeric range and a context path to the date
     * window, forwarded in the same order. min and max are both Double, so swapping their
     * positions in only one of this method and the delegate would still compile while quietly
     * exchanging the bounds.
     */
    public List<CommandDTO> commandFacadeFind(ModuleConfigurationDTO moduleConfiguration, Date start, Date end,
                                              boolean strEqual, String str, Double min, Double max, String contextPath) {
        return commandFacade.find(moduleConfiguration, start, end, strEqual, str, min, max, contextPath);
    }

    /**
     * This mirrors the module-configuration version above. The same rule applies: keep the
     * argument order identical to the delegate call.
     */
    public List<CommandDTO> commandFacadeFind(ExecutionContextDTO executionContext, Date start, Date end,
                                              boolean strEqual, String str, Double min, Double max,
                                              String contextPath) {
        return commandFacade.find(executionContext, start, end, strEqual, str, min, max, contextPath);
    }

    /**
     * getLastStatus returns a Map with Long keys and Integer values for one container. What the
     * integers mean is defined by the delegate.
     */
    public Map<Long, Integer> commandFacadeGetLastStatus(ContainerDTO containerDTO) {
        return commandFacade.getLastStatus(containerDTO);
    }

    /**
     * getFullById takes a module configuration plus a Long position, the same type that
     * commandFacadeGetLastCommandPosition returns, so a value from one fits the other's parameter.
     */
    public CommandDTO commandFacadeGetFullById(ModuleConfigurationDTO moduleConfiguration, Long position) {
        return commandFacade.getFullById(moduleConfiguration, position);
    }

    /**
     * The container overloads of findLast, count and find mirror the module-configuration ones.
     * limit is a plain int with no bounds check here, so a zero or negative value reaches the
     * delegate as given.
     */
    public List<CommandDTO> commandFacadeFindLast(ContainerDTO container, int limit) {
        return commandFacade.findLast(container, limit);
    }

    public int commandFacadeCount(ContainerDTO container) {
        return commandFacade.count(container);
    }

    public List<CommandDTO> commandFacadeFind(ContainerDTO container, Long start, Long end) {
        return commandFacade.find(container, start, end);
    }

    //ContainerFacade
    public List<ContainerDTO> containerFacadeGetAllRoot() {
        // Container operations cover roots, children, path lookup under a root, create, update,
        // remove, copy, import and export. remove returns a ContainerDTO rather than void, unlike
        // applicationFacadeRemove.
        return containerFacade.getAllRoot();
    }

    /**
     * containerFacadeFind is overloaded on a Long id and a String name, so
     * containerFacadeFind(null) is ambiguous and will not compile without a cast.
     */
    public ContainerDTO containerFacadeFind(Long id) {
        return containerFacade.find(id);
    }

    /**
     * This findByPath takes pathName first and root second, while
     * moduleConfigurationFacadeFindByPath and executionContextFacadeFindByPath take the root
     * first. Because the types differ, a call written in the wrong order fails to compile.
     */
    public ContainerDTO containerFacadeFindByPath(String pathName, ContainerDTO root) {
        return containerFacade.findByPath(pathName, root);
    }

    public ContainerDTO containerFacadeFind(String name) {
        return containerFacade.find(name);
    }

    public List<ContainerDTO> containerFacadeFindChilds(ContainerDTO container) {
        return containerFacade.findChilds(container);
    }

    public ContainerDTO containerFacadeCreate(ContainerDTO container) {
        return containerFacade.create(container);
    }

    public ContainerDTO containerFacadeUpdate(ContainerDTO container) {
        return containerFacade.update(container);
    }

    public ContainerDTO containerFacadeRemove(ContainerDTO container) {
        return containerFacade.remove(container);
    }

    /**
     * importContainer takes the parent first and the primitive file id second. It throws any
     * checked Exception straight through, as exportContainer does.
     */
    public ContainerDTO containerFacadeImportContainer(ContainerDTO parentContainer, long fileId) throws Exception {
        return containerFacade.importContainer(parentContainer, fileId);
    }

    public long containerFacadeExportContainer(ContainerDTO container) throws Exception {
        return containerFacade.exportContainer(container);
    }

    public String containerFacadeGetPathName(ContainerDTO container, ContainerDTO rootContainer) {
        return containerFacade.getPathName(container, rootContainer);
    }

    public String containerFacadeGetExtension() {
        return containerFacade.getExtension();
    }

    /**
     * copy takes the origin and a target parent. How deep the copy goes is decided by the
     * delegate.
     */
    public ContainerDTO containerFacadeCopy(ContainerDTO origin, ContainerDTO targetParent) {
        return containerFacade.copy(origin, targetParent);
    }

    // ContextSourceFacade
    public ContextSourceDTO contextSourceFacadeCreate(ContextSourceDTO contextSource) {
        // Context source operations mostly return the DTO, delete included. The two find overloads
        // differ in shape: by execution context the result is a List, while by root container it
        // is a Map keyed by Long with a List per key. A literal null argument is ambiguous between
        // them.
        return contextSourceFacade.create(contextSource);
    }

    public ContextSourceDTO contextSourceFacadeUpdate(ContextSourceDTO contextSource) {
        return contextSourceFacade.update(contextSource);
    }

    public ContextSourceDTO contextSourceFacadeDelete(ContextSourceDTO contextSource) {
        return contextSourceFacade.delete(contextSource);
    }

    public List<ContextSourceDTO> contextSourceFacadeFind(ExecutionContextDTO executionContext) {
        return contextSourceFacade.find(executionContext);
    }

    public Map<Long, List<ContextSourceDTO>> contextSourceFacadeFind(ContainerDTO rootContainer) {
        return contextSourceFacade.find(rootContainer);
    }

    public ContextSourceDTO contextSourceFacadeFindOne(Long id) {
        return contextSourceFacade.findOne(id);
    }

    /**
     * This method and the ones after it drop the word Facade from their names but still route to
     * contextSourceFacade.
     */
    public String contextSourceGetPathName(ContextSourceDTO contextSource, ContainerDTO rootContainer) {
        return contextSourceFacade.getPathName(contextSource, rootContainer);
    }

    /**
     * getSource returns a plain Object, so callers must cast or check the runtime type themselves;
     * nothing here narrows it.
     */
    public Object contextSourceGetSource(ContextSourceDTO contextSource, ExecutionContextDTO executionContext) {
        return contextSourceFacade.getSource(contextSource, executionContext);
    }

    /**
     * copy and move take the same three arguments: the origin, a target execution context and a
     * target parent source. A null targetParent is passed through unchanged.
     */
    public ContextSourceDTO contextSourceCopy(ContextSourceDTO origin, ExecutionContextDTO targetExecutionContext,
                                              ContextSourceDTO targetParent) {
        return contextSourceFacade.copy(origin, targetExecutionContext, targetParent);
    }

    public ContextSourceDTO contextSourceMove(ContextSourceDTO origin, ExecutionContextDTO targetExecutionContext,
                                              ContextSourceDTO targetParent) {
        return contextSourceFacade.move(origin, targetExecutionContext, targetParent);
    }

    /**
     * findBySource is overloaded on execution context and module configuration, and both versions
     * return a List.
     */
    public List<ContextSourceDTO> contextSourceFindBySource(ExecutionContextDTO executionContext) {
        return contextSourceFacade.findBySource(executionContext);
    }

    public List<ContextSourceDTO> contextSourceFindBySource(ModuleConfigurationDTO moduleConfiguration) {
        return contextSourceFacade.findBySource(moduleConfiguration);
    }

    /**
     * Source filter methods sit in the context source section but route to sourceFilterFacade.
     * Like the context source methods, their names drop the word Facade.
     */
    public SourceFilterDTO sourceFilterCreate(SourceFilterDTO sourceFilterDTO) {
        return sourceFilterFacade.create(sourceFilterDTO);
    }

    public SourceFilterDTO sourceFilterUpdate(SourceFilterDTO sourceFilterDTO) {
        return sourceFilterFacade.update(sourceFilterDTO);
    }

    public SourceFilterDTO sourceFilterDelete(SourceFilterDTO sourceFilterDTO) {
        return sourceFilterFacade.delete(sourceFilterDTO);
    }

    /**
     * find lists filters for one context source, while findOne looks up a single filter by its
     * Long id.
     */
    public List<SourceFilterDTO> sourceFilterFind(ContextSourceDTO contextSource) {
        return sourceFilterFacade.find(contextSource);
    }

    public SourceFilterDTO sourceFilterFindOne(Long id) {
        return sourceFilterFacade.findOne(id);
    }

    /**
     * Like the other getPathName methods except the application one, this takes a root container
     * as well as the item.
     */
    public String sourceFilterGetPathName(SourceFilterDTO sourceFilterDTO, ContainerDTO rootContainer) {
        return sourceFilterFacade.getPathName(sourceFilterDTO, rootContainer);
    }

    //ExecutionContextFacade
    public ExecutionContextDTO executionContextFacadeCreate(ExecutionContextDTO executionContext) {
        // Execution context operations mirror the context source ones: create, update and a delete
        // that returns the DTO, then a List find per module configuration and a Map find per root
        // container.
        return executionContextFacade.create(executionContext);
    }

    public ExecutionContextDTO executionContextFacadeUpdate(ExecutionContextDTO executionContext) {
        return executionContextFacade.update(executionContext);
    }

    public ExecutionContextDTO executionContextFacadeDelete(ExecutionContextDTO executionContext) {
        return executionContextFacade.delete(executionContext);
    }

    public List<ExecutionContextDTO> executionContextFacadeFind(ModuleConfigurationDTO moduleConfiguration) {
        return executionContextFacade.find(moduleConfiguration);
    }

    public Map<Long, List<ExecutionContextDTO>> executionContextFacadeFind(ContainerDTO rootContainer) {
        return executionContextFacade.find(rootContainer);
    }

    /**
     * The find overloads by Long id, and by module configuration plus name, let callers look up a
     * context without holding its DTO. A single literal null is ambiguous among the Long,
     * ModuleConfigurationDTO and ContainerDTO overloads.
     */
    public ExecutionContextDTO executionContextFacadeFind(Long id) {
        return executionContextFacade.find(id);
    }

    public ExecutionContextDTO executionContextFacadeFind(ModuleConfigurationDTO moduleConfiguration, String name) {
        return executionContextFacade.find(moduleConfiguration, name);
    }

    public String executionContextFacadeGetPathName(ExecutionContextDTO executionContext, ContainerDTO rootContainer) {
        return executionContextFacade.getPathName(executionContext, rootContainer);
    }

    /**
     * findByPath takes rootContainer before pathName, the reverse of containerFacadeFindByPath.
     * Because the types differ, a call with the arguments swapped fails to compile.
     */
    @Override
    public ExecutionContextDTO executionContextFacadeFindByPath(ContainerDTO rootContainer, String pathName) {
        return executionContextFacade.findByPath(rootContainer, pathName);
    }

    /**
     * copy and move here take a target module configuration, whereas the context source versions
     * take a target execution context and a parent.
     */
    public ExecutionContextDTO executionContextCopy(ExecutionContextDTO executionContext,
                                                    ModuleConfigurationDTO targetModule) {
        return executionContextFacade.copy(executionContext, targetModule);
    }

    public ExecutionContextDTO executionContextMove(ExecutionContextDTO executionContext,
                                                    ModuleConfigurationDTO targetModule) {
        return executionContextFacade.move(executionContext, targetModule);
    }

    /**
     * getCallers returns a list of execution contexts for one context. The relation it reports is
     * computed entirely by the delegate.
     */
    public List<ExecutionContextDTO> executionContextGetCallers(ExecutionContextDTO executionContext) {
        return executionContextFacade.getCallers(executionContext);
    }

    //ExecutionFacade
    public List<ExecutionThreadDTO> executionFacadeGetAllExecutionThreadWorks() {
        // Execution operations list threads and processes, run a command, check state, stop work
        // and read command lists, all routed to executionFacade.
        return executionFacade.getAllExecutionThreadWorks();
    }

    public List<ProcessDTO> executionFacadeGetAllProcessWorks() {
        return executionFacade.getAllProcessWorks();
    }

    public ProcessDTO executionFacadeFindProcess(ModuleConfigurationDTO moduleConfiguration) {
        return executionFacade.findProcess(moduleConfiguration);
    }

    /**
     * execute names the execution context by String rather than by DTO and takes a CommandType
     * enum. The ExecutionThreadDTO it returns is the type that executionFacadeIsExecute and the
     * thread version of executionFacadeStop accept.
     */
    public ExecutionThreadDTO executionFacadeExecute(ModuleConfigurationDTO moduleConfiguration, CommandType command,
                                                     String executionContextName) {
        return executionFacade.execute(moduleConfiguration, command, executionContextName);
    }

    public boolean executionFacadeIsExecute(ExecutionThreadDTO executionThread) {
        return executionFacade.isExecute(executionThread);
    }

    /**
     * stopAll works per container and returns a List of ProcessDTO. The three executionFacadeStop
     * overloads below each take one argument, of type ModuleConfigurationDTO, ProcessDTO or
     * ExecutionThreadDTO. The thread version returns void while the other two return a ProcessDTO,
     * and a literal null argument is ambiguous among them.
     */
    public List<ProcessDTO> executionFacadeStopAll(ContainerDTO container) {
        return executionFacade.stopAll(container);
    }

    public ProcessDTO executionFacadeStop(ModuleConfigurationDTO moduleConfiguration) {
        return executionFacade.stop(moduleConfiguration);
    }

    public ProcessDTO executionFacadeStop(ProcessDTO process) {
        return executionFacade.stop(process);
    }

    public void executionFacadeStop(ExecutionThreadDTO executionThread) {
        executionFacade.stop(executionThread);
    }

    /**
     * executeNewCommands takes no argument and returns nothing; which commands count as new is
     * decided by the delegate.
     */
    public void executionFacadeExecuteNewCommands() {
        executionFacade.executeNewCommands();
    }

    /**
     * The two command-list readers differ by scope: one takes a process, the other an execution
     * thread.
     */
    public List<CommandDTO> executionFacadeGetCurrentWorkCommands(ProcessDTO processDTO) {
        return executionFacade.getCurrentWorkCommands(processDTO);
    }

    public List<CommandDTO> executionFacadeGetCurrentCommandStockToList(ExecutionThreadDTO executionThread) {
        return executionFacade.getCurrentCommandStockToList(executionThread);
    }

    //ModuleConfigurationFacade
    public ModuleConfigurationDTO moduleConfigurationFacadeCreate(ModuleConfigurationDTO moduleConfiguration) {
        // Module configuration operations include create, update, delete, moving and copying
        // between containers, lookups and a set of work-directory file operations.
        return moduleConfigurationFacade.create(moduleConfiguration);
    }

    public ModuleConfigurationDTO moduleConfigurationFacadeUpdate(ModuleConfigurationDTO moduleConfiguration) {
        return moduleConfigurationFacade.update(moduleConfiguration);
    }

    public ModuleConfigurationDTO moduleConfigurationFacadeMove(ModuleConfigurationDTO origin,
                                                                ContainerDTO newContainer) {
        return moduleConfigurationFacade.move(origin, newContainer);
    }

    public ModuleConfigurationDTO moduleConfigurationFacadeDelete(ModuleConfigurationDTO moduleConfiguration) {
        return moduleConfigurationFacade.delete(moduleConfiguration);
    }

    /**
     * find is overloaded on ContainerDTO, ApplicationDTO and Long, and also on a container plus a
     * name. A one-argument literal null is ambiguous among the first three.
     */
    public List<ModuleConfigurationDTO> moduleConfigurationFacadeFind(ContainerDTO container) {
        return moduleConfigurationFacade.find(container);
    }

    public List<ModuleConfigurationDTO> moduleConfigurationFacadeFind(ApplicationDTO application) {
        return moduleConfigurationFacade.find(application);
    }

    @Override
    public ModuleConfigurationDTO moduleConfigurationFacadeFind(Long id) {
        return moduleConfigurationFacade.find(id);
    }

    public ModuleConfigurationDTO moduleConfigurationFacadeFind(ContainerDTO container, String name) {
        return moduleConfigurationFacade.find(container, name);
    }

    public String moduleConfigurationFacadeGetPathName(ModuleConfigurationDTO moduleConfiguration,
                                                       ContainerDTO rootContainer) {
        return moduleConfigurationFacade.getPathName(moduleConfiguration, rootContainer);
    }

    public ModuleConfigurationDTO moduleConfigurationFacadeFindByPath(ContainerDTO rootContainer, String pathName) {
        return moduleConfigurationFacade.findByPath(rootContainer, pathName);
    }

    /**
     * Each work-directory method takes a module configuration and a path String that is forwarded
     * without any check here. Resolving and validating that path is left to the delegate.
     */
    public List<String> moduleConfigurationFacadeGetFileNamesInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
                                                                             String path) throws IOException {
        return moduleConfigurationFacade.getFileNamesInWorkDirectory(moduleConfiguration, path);
    }

    /**
     * dirFolder returns FileDTO entries while getFileNamesInWorkDirectory returns bare names. Both
     * let an IOException through unchanged, as isFileExist does.
     */
    public List<FileDTO> moduleConfigurationFacadeDirFolder(ModuleConfigurationDTO moduleConfiguration, String path)
            throws IOException {
        return moduleConfigurationFacade.dirFolder(moduleConfiguration, path);
    }

    public boolean moduleConfigurationFacadeIsFileExist(ModuleConfigurationDTO moduleConfiguration, String path)
            throws IOException {
        return moduleConfigurationFacade.isFileExist(moduleConfiguration, path);
    }

    /**
     * download returns a primitive long. Upload takes a long fileId plus a separate name next to
     * the folder path, so the stored file name is given by name, not by path.
     */
    public long moduleConfigurationFacadeDownloadFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
                                                                     String path) throws IOException {
        return moduleConfigurationFacade.downloadFileInWorkDirectory(moduleConfiguration, path);
    }

    public void moduleConfigurationFacadeUploadFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
                                                                   String path, String name, long fileId) throws IOException {
        moduleConfigurationFacade.uploadFileInWorkDirectory(moduleConfiguration, path, name, fileId);
    }

    /**
     * remove, rename and unzip report their outcome as a boolean and declare no IOException,
     * unlike the methods above. unzip's overwrite flag is forwarded as given.
     */
    public boolean moduleConfigurationFacadeRemoveFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
                                                                      String path) {
        return moduleConfigurationFacade.removeFileInWorkDirectory(moduleConfiguration, path);
    }

    public boolean moduleConfigurationFacadeRenameFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
                                                                      String path, String pathNew) {
        return moduleConfigurationFacade.renameFileInWorkDirectory(moduleConfiguration, path, pathNew);
    }

    public boolean moduleConfigurationFacadeUnzipFileInWorkDirectory(ModuleConfigurationDTO moduleConfiguration,
                                                                      String path, boolean overwrite) {
        return moduleConfigurationFacade.unzipFileInWorkDirectory(moduleConfiguration, path, overwrite);
    }

    public ModuleConfigurationDTO moduleConfigurationFacadeCopy(ModuleConfigurationDTO origin,
                                                                ContainerDTO targetContainer) {
        return moduleConfigurationFacade.copy(origin, targetContainer);
    }

    /**
     * This name drops the word Facade, but the call still routes to moduleConfigurationFacade and
     * returns the delegate's String.
     */
    public String moduleConfigurationGetWorkDirectory(ModuleConfigurationDTO moduleConfiguration, String path) {
        return moduleConfigurationFacade.getWorkDirectory(moduleConfiguration, path);
    }

    // ModuleConfigurationSettingFacade
    public ModuleConfigurationSettingDTO moduleConfigurationSettingFacadeChange(ModuleConfigurationSettingDTO setting) {
        // change is the only write entry point for settings; there is no separate create or remove
        // here. The lookups are findOne by id, find by owner, find by name and findByPath.
        return moduleConfigurationSettingFacade.change(setting);
    }
    public ModuleConfigurationSettingDTO moduleConfigurationSettingFacadeFindOne(Long id) {
        return moduleConfigurationSettingFacade.findOne(id);
    }
    public List<ModuleConfigurationSettingDTO> moduleConfigurationSettingFacadeFind(
            ModuleConfigurationDTO moduleConfiguration) {
        return moduleConfigurationSettingFacade.find(moduleConfiguration);
    }
    /**
     * find is overloaded on ModuleConfigurationDTO and ModuleDefinitionDTO, both returning lists,
     * so a literal null argument is ambiguous.
     */
    public List<ModuleConfigurationSettingDTO> moduleConfigurationSettingFacadeFind(
            ModuleDefinitionDTO moduleDefinitionDTO) {
        return moduleConfigurationSettingFacade.find(moduleDefinitionDTO);
    }
    public ModuleConfigurationSettingDTO moduleConfigurationSettingFacadeFind(
            ModuleConfigurationDTO moduleConfiguration, String name) {
        return moduleConfigurationSettingFacade.find(moduleConfiguration, name);
    }

    public String moduleConfigurationSettingFacadeGetPathName(ModuleConfigurationSettingDTO setting,
                                                              ContainerDTO root) {
        return moduleConfigurationSettingFacade.getPathName(setting, root);
    }

    /**
     * This findByPath takes pathName before root, like containerFacadeFindByPath and unlike
     * moduleConfigurationFacadeFindByPath.
     */
    public ModuleConfigurationSettingDTO moduleConfigurationSettingFacadeFindByPath(String pathName,
                                                                                    ContainerDTO root) {
        return moduleConfigurationSettingFacade.findByPath(pathName, root);
    }
    // ModuleConfigurationVariableFacade
    public ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeCreateOrChange(
            ModuleConfigurationVariableDTO variable) {
        // Variables use one createOrChange entry point instead of separate create and update
        // methods, and remove returns the DTO.
        return moduleConfigurationVariableFacade.createOrChange(variable);
    }
    public ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeRemove(
            ModuleConfigurationVariableDTO variable) {
        return moduleConfigurationVariableFacade.remove(variable);
    }
    public ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeFindOne(Long id) {
        return moduleConfigurationVariableFacade.findOne(id);
    }
    public List<ModuleConfigurationVariableDTO> moduleConfigurationVariableFacadeFind(
            ModuleConfigurationDTO moduleConfiguration) {
        return moduleConfigurationVariableFacade.find(moduleConfiguration);
    }
    public ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeFind(
            ModuleConfigurationDTO moduleConfiguration, String varName) {
        return moduleConfigurationVariableFacade.find(moduleConfiguration, varName);
    }
    public String moduleConfigurationVariableFacadeGetPathName(ModuleConfigurationVariableDTO variable,
                                                              ContainerDTO root) {
        return moduleConfigurationVariableFacade.getPathName(variable, root);
    }

    /**
     * As with settings, pathName comes first and root second; getPathName above is the reverse
     * direction, taking the variable and root and returning the String.
     */
    public ModuleConfigurationVariableDTO moduleConfigurationVariableFacadeFindByPath(String pathName,
                                                                                      ContainerDTO root) {
        return moduleConfigurationVariableFacade.findByPath(pathName, root);
    }

    // ModuleDefinitionFacade
    public List<ModuleDefinitionDTO> moduleDefinitionFacadeFindAll() {
        // Module definition methods cover findAll, find by one name or by a list of names, import
        // checks, loading from a file id, removal, dependencies, data and extension.
        return moduleDefinitionFacade.findAll();
    }
    public ModuleDefinitionDTO moduleDefinitionFacadeFind(String name) {
        return moduleDefinitionFacade.find(name);
    }
    public List<ModuleDefinitionDTO> moduleDefinitionFacadeFind(List<String> names) {
        return moduleDefinitionFacade.find(names);
    }
    /**
     * checkForImport declares Exception while load declares only IOException. load takes the name,
     * file id and force flag in that order.
     */
    public String moduleDefinitionFacadeCheckForImport(long fileId) throws Exception {
        return moduleDefinitionFacade.checkForImport(fileId);
    }
    public ModuleDefinitionDTO moduleDefinitionFacadeLoad(String name, long fileId, boolean force)
            throws IOException {
        return moduleDefinitionFacade.load(name, fileId, force);
    }
    public void moduleDefinitionFacadeRemove(ModuleDefinitionDTO moduleDefinition) {
        moduleDefinitionFacade.remove(moduleDefinition);
    }
    /**
     * getDependency returns a List of ModuleDefinitionDTO for one definition, as computed by the
     * delegate.
     */
    public List<ModuleDefinitionDTO> moduleDefinitionFacadeGetDependency(ModuleDefinitionDTO moduleDefinition) {
        return moduleDefinitionFacade.getDependency(moduleDefinition);
    }

    public String moduleDefinitionFacadeGetExtension() {
        return moduleDefinitionFacade.getExtension();
    }

    //ModuleDefinitionExampleFacade
    public List<ModuleDefinitionExampleDTO> moduleDefinitionExampleFacadeFind(ModuleDefinitionDTO moduleDefinition) {
        // Examples and types are read per module definition through their own facades.
        return moduleDefinitionExampleFacade.find(moduleDefinition);
    }
    //ModuleDefinitionTypeFacade
    public List<ModuleDefinitionTypeDTO> moduleDefinitionTypeFacadeFind(ModuleDefinitionDTO moduleDefinition) {
        return moduleDefinitionTypeFacade.find(moduleDefinition);
    }
    /**
     * findAll on types returns a Map keyed by String, each value a List of type DTOs.
     */
    public Map<String, List<ModuleDefinitionTypeDTO>> moduleDefinitionTypeFacadeFindAll() {
        return moduleDefinitionTypeFacade.findAll();
    }

    /**
     * moduleDefinitionGetData sits among the type methods but routes to moduleDefinitionFacade and
     * returns a primitive long.
     */
    public long moduleDefinitionGetData(ModuleDefinitionDTO moduleDefinition) {
        return moduleDefinitionFacade.getData(moduleDefinition);
    }

    //SystemFacade
    public String systemFacadeGetSystemVersion() {
        // System methods cover versions, the tact counter, shutdown, thread counts, command
        // execution, update from a file, memory, log reading, CPU load, OS and architecture,
        // processing files and value conversion, all routed to systemFacade.
        return systemFacade.getSystemVersion();
    }

    public String systemFacadeGetApiVersion() {
        return systemFacade.getApiVersion();
    }

    public Long systemFacadeCurrentTactCounter() {
        return systemFacade.currentTactCounter();
    }

    /**
     * stop takes an int code and returns void. Whatever the delegate does with the code happens
     * inside this call.
     */
    @Override
    public void systemFacadeStop(int code) {
        systemFacade.stop(code);
    }

    /**
     * Both thread counts are boxed Integers and come from separate delegate calls, so the two
     * values are not read together atomically here.
     */
    public Integer systemFacadeCountActiveThreads() {
        return systemFacade.countActiveThreads();
    }

    public Integer systemFacadeCountOtherActiveThreads() {
        return systemFacade.countOtherActiveThreads();
    }

    /**
     * parameters is a List<Object>, so the compiler does not check the element types; the
     * CommandType enum selects the command.
     */
    @Override
    public CommandDTO systemFacadeExecute(ModuleConfigurationDTO moduleConfigurationDTO, ExecutionContextDTO executionContextDTO,
                                          CommandType command, List<Object> parameters) {
        return systemFacade.execute(moduleConfigurationDTO, executionContextDTO, command, parameters);
    }

    /**
     * update takes a primitive file id and returns a boxed Boolean, so a null from the delegate
     * would reach the caller as null, not false.
     */
    public Boolean systemFacadeUpdate(long fileId) throws IOException {
        return systemFacade.update(fileId);
    }

    public Long systemFacadeGetUsedMemory() {
        return systemFacade.getUsedMemory();
    }

    public void systemFacadeFreeMemory() {
        systemFacade.freeMemory();
    }

    /**
     * readLog takes a boxed Long position and returns a Map from String to Long. An IOException
     * passes through unchanged.
     */
    public Map<String, Long> systemFacadeReadLog(Long position) throws IOException {
        return systemFacade.readLog(position);
    }

    /**
     * Both CPU loads are primitive doubles, so the caller always receives a number; its scale is
     * set by the delegate.
     */
    public double systemFacadeGetProcessCpuLoad() {
        return systemFacade.getProcessCpuLoad();
    }

    public double systemFacadeGetSystemCpuLoad() {
        return systemFacade.getSystemCpuLoad();
    }

    public OsType systemFacadeGetOs() {
        return systemFacade.getOs();
    }

    public ArchType systemFacadeGetArch() {
        return systemFacade.getArch();
    }

    /**
     * create returns a boxed Long, while append, read, size and delete take a primitive long.
     * Passing a null id from create into one of them throws NullPointerException on unboxing,
     * before the delegate is reached.
     */
    @Override
    public Long systemFacadeProcessingFileCreate(String prefix, String suffix) {
        return systemFacade.processingFileCreate(prefix, suffix);
    }

    @Override
    public boolean systemFacadeProcessingFileAppend(long id, byte[] addition) {
        return systemFacade.processingFileAppend(id, addition);
    }

    /**
     * start is a long but count is an int, so offsets can go past 2 GB while one call returns at
     * most Integer.MAX_VALUE bytes. For example, reading 5,000,000,000 bytes in 1,000,000,000-byte
     * chunks takes five calls, with start 0, 1e9, 2e9, 3e9 and 4e9.
     */
    public byte[] systemFacadeProcessingFileRead(long id, long start, int count) {
        return systemFacade.processingFileRead(id, start, count);
    }

    public long systemFacadeProcessingFileSize(long id) {
        return systemFacade.processingFileSize(id);
    }

    public boolean systemFacadeProcessingFileDelete(long id) {
        return systemFacade.processingFileDelete(id);
    }

    /**
     * createObjectVariableFromString turns a ValueType and a String into a plain Object, while
     * valueUtilsToString goes the other way, from an IValue to a String.
     */
    public Object systemFacadeValueUtilsCreateObjectVariableFromString(ValueType type, String variable) {
        return systemFacade.valueUtilsCreateObjectVariableFromString(type, variable);
    }

    public String systemFacadeValueUtilsToString(IValue variable) {
        return systemFacade.valueUtilsToString(variable);
    }

    /**
     * Shape methods cover roots, lookup by id or container, create, update and remove returning
     * DTOs, bulk update, last-change queries and cache clearing.
     */
    public List<ShapeDTO> shapeFacadeGetAllRoot() {
        return shapeFacade.getAllRoot();
    }

    public ShapeDTO shapeFacadeFind(Long id) {
        return shapeFacade.find(id);
    }

    public List<ShapeDTO> shapeFacadeFind(ContainerDTO container) {
        return shapeFacade.find(container);
    }

    public ShapeDTO shapeFacadeCreate(ShapeDTO shapeDTO) {
        return shapeFacade.create(shapeDTO);
    }

    public ShapeDTO shapeFacadeUpdate(ShapeDTO shapeDTO) {
        return shapeFacade.update(shapeDTO);
    }

    public ShapeDTO shapeFacadeRemove(ShapeDTO shapeDTO) {
        return shapeFacade.remove(shapeDTO);
    }

    /**
     * shapeFacadeUpdate is overloaded by arity: the single-DTO form returns the updated DTO, while
     * this root-plus-list form returns void.
     */
    public void shapeFacadeUpdate(ContainerDTO root, List<ShapeDTO> shapeDTOS) {
        shapeFacade.update(root, shapeDTOS);
    }

    /**
     * getContainerLastChange returns a boxed Long for one container.
     */
    public Long shapeFacadeGetContainerLastChange(ContainerDTO container) {
        return shapeFacade.getContainerLastChange(container);
    }

    /**
     * cleanCache takes no argument, so it cannot be narrowed to one container from here.
     */
    public void shapeFacadeCleanCache() {
        shapeFacade.cleanCache();
    }

    /**
     * create, createOrUpdate and remove address a message by a MsgType plus a Long id, and
     * createOrUpdate takes and returns a list. update takes only the DTO.
     */
    public MessageDTO messageFacadeCreate(MsgType typeMessage, Long id, MessageDTO message) {
        return messageFacade.create(typeMessage, id, message);
    }

    public MessageDTO messageFacadeUpdate(MessageDTO message) {
        return messageFacade.update(message);
    }

    public List<MessageDTO> messageFacadeCreateOrUpdate(MsgType typeMessage, Long id, List<MessageDTO> messages) {
        return messageFacade.createOrUpdate(typeMessage, id, messages);
    }

    public void messageFacadeRemove(MsgType typeMessage, Long id, MessageDTO message) {
        messageFacade.remove(typeMessage, id, message);
    }

    public MessageDTO messageFacadeFindOne(Long id) {
        return messageFacade.findOne(id);
    }

    /**
     * Each localized text comes as a pair: a single MessageDTO for a given lang String, and a
     * getAll list with no lang argument. lang is forwarded unchanged, with no default applied here
     * when it is null.
     */
    public MessageDTO messageFacadeGetModuleCopyrightAndLicense(ModuleDefinitionDTO moduleDefinition, String lang) {
        return messageFacade.getModuleCopyrightAndLicense(moduleDefinition, lang);
    }

    public List<MessageDTO> messageFacadeGetAllModuleCopyrightAndLicense(ModuleDefinitionDTO moduleDefinition) {
        return messageFacade.getAllModuleCopyrightAndLicense(moduleDefinition);
    }

    public MessageDTO messageFacadeGetModuleDescription(ModuleDefinitionDTO moduleDefinition, String lang) {
        return messageFacade.getModuleDescription(moduleDefinition, lang);
    }

    public List<MessageDTO> messageFacadeGetAllModuleDescription(ModuleDefinitionDTO moduleDefinition) {
        return messageFacade.getAllModuleDescription(moduleDefinition);
    }

    public MessageDTO messageFacadeGetModuleHelp(ModuleDefinitionDTO moduleDefinition, String lang) {
        return messageFacade.getModuleHelp(moduleDefinition, lang);
    }

    public List<MessageDTO> messageFacadeGetAllModuleHelp(ModuleDefinitionDTO moduleDefinition) {
        return messageFacade.getAllModuleHelp(moduleDefinition);
    }

    /**
     * Setting descriptions for a module definition also take the setting name, placed before lang.
     */
    public MessageDTO messageFacadeGetModuleSettingDescription(ModuleDefinitionDTO moduleDefinition,
                                                               String name, String lang) {
        return messageFacade.getModuleSettingDescription(moduleDefinition, name, lang);
    }

    public List<MessageDTO> messageFacadeGetAllModuleSettingDescription(ModuleDefinitionDTO moduleDefinition,
                                                                        String name) {
        return messageFacade.getAllModuleSettingDescription(moduleDefinition, name);
    }

    /**
     * Example, type and type-element descriptions are keyed by their own DTOs rather than by the
     * module definition.
     */
    public MessageDTO messageFacadeGetModuleExampleDescription(ModuleDefinitionExampleDTO moduleDefinitionExample,
                                                               String lang) {
        return messageFacade.getModuleExampleDescription(moduleDefinitionExample, lang);
    }

    public List<MessageDTO> messageFacadeGetAllModuleExampleDescription(ModuleDefinitionExampleDTO moduleDefinitionExample) {
        return messageFacade.getAllModuleExampleDescription(moduleDefinitionExample);
    }

    public MessageDTO messageFacadeGetModuleTypeDescription(ModuleDefinitionTypeDTO moduleDefinitionType, String lang) {
        return messageFacade.getModuleTypeDescription(moduleDefinitionType, lang);
    }

    public List<MessageDTO> messageFacadeGetAllModuleTypeDescription(ModuleDefinitionTypeDTO moduleDefinitionType) {
        return messageFacade.getAllModuleTypeDescription(moduleDefinitionType);
    }

    public MessageDTO messageFacadeGetModuleTypeElementDescription(ModuleDefinitionTypeElementDTO moduleDefinitionTypeElement,
                                                                   String lang) {
        return messageFacade.getModuleTypeElementDescription(moduleDefinitionTypeElement, lang);
    }

    public List<MessageDTO> messageFacadeGetAllModuleTypeElementDescription(ModuleDefinitionTypeElementDTO moduleDefinitionTypeElement) {
        return messageFacade.getAllModuleTypeElementDescription(moduleDefinitionTypeElement);
    }

    /**
     * Application texts follow the same single-by-lang and getAll pattern as the module ones.
     */
    public MessageDTO messageFacadeGetApplicationDescription(ApplicationDTO applicationDTO, String lang) {
        return messageFacade.getApplicationDescription(applicationDTO, lang);
    }

    public List<MessageDTO> messageFacadeGetAllApplicationDescription(ApplicationDTO applicationDTO) {
        return messageFacade.getAllApplicationDescription(applicationDTO);
    }

    public MessageDTO messageFacadeGetApplicationCopyrightAndLicense(ApplicationDTO applicationDTO, String lang) {
        return messageFacade.getApplicationCopyrightAndLicense(applicationDTO, lang);
    }

    public List<MessageDTO> messageFacadeGetAllApplicationCopyrightAndLicense(ApplicationDTO applicationDTO) {
        return messageFacade.getAllApplicationCopyrightAndLicense(applicationDTO);
    }

    /**
     * This takes an ApplicationSettingDTO, while messageFacadeGetSettingDescription below takes a
     * ModuleConfigurationSettingDTO.
     */
    public MessageDTO messageFacadeGetApplicationSettingDescription(ApplicationSettingDTO applicationSettingDTO,
                                                                    String lang) {
        return messageFacade.getApplicationSettingDescription(applicationSettingDTO, lang);
    }

    public List<MessageDTO> messageFacadeGetAllApplicationSettingDescription(ApplicationSettingDTO applicationSettingDTO) {
        return messageFacade.getAllApplicationSettingDescription(applicationSettingDTO);
    }

    public MessageDTO messageFacadeGetSettingDescription(ModuleConfigurationSettingDTO moduleConfigurationSettingDTO,
                                                         String lang) {
        return messageFacade.getSettingDescription(moduleConfigurationSettingDTO, lang);
    }

    public List<MessageDTO> messageFacadeGetAllSettingDescription(ModuleConfigurationSettingDTO moduleConfigurationSettingDTO) {
        return messageFacade.getAllSettingDescription(moduleConfigurationSettingDTO);
    }

    /**
     * getKey returns the delegate's String for a message type and id, the same pair used by create
     * and remove.
     */
    public String messageFacadeGetKey(MsgType messageType, Long id) {
        return messageFacade.getKey(messageType, id);
    }
}
