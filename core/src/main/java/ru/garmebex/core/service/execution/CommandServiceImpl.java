/*
 * Collects command beans passed to create in a concurrent queue and writes them to the command
 * repository in batches when sync runs, together with any configurations queued by deleteFor.
 * toCommand looks up the configuration, execution context and parent entities for each bean. The
 * build overloads then turn a bean into an entity tree (command, its process actions, their
 * messages), and the find methods use the reverse build to return stored commands as beans.
 * Collaborators arrive through init(services, processor), which must run before init(), deleteFor,
 * clean or a sync with queued beans. dbLoadData gates loading and dbSaveData gates writing, and
 * stop flushes the queue with sync before stopping the repository.
 */
package ru.garmebex.core.service.execution;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.dao2.execution.CommandRepositoryLocal;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationBean;
import ru.garmebex.core.dto.bean.executions.ExecutionContextBean;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.Command;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.dto.entity.execution.ProcessAction;
import ru.garmebex.core.dto.entity.execution.ProcessActionMessage;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.dto.command.ProcessActionBean;

public class CommandServiceImpl implements CommandService {

    private final Logger logger = LogManager.getLogger(getClass());

    private final CommandRepositoryLocal commandRepository;

    /**
     * These three stay null until init(services, processor) is called, so calls that use them fail
     * with a NullPointerException before then.
     */
    private ModuleConfigurationService moduleConfigurationService;
    private ExecutionContextService executionContextService;
    private Processor processor;

    /**
     * dbLoadData is read only by init(); dbSaveData decides whether sync writes or discards and
     * whether clean runs. A null Boolean passed to the constructor fails on unboxing.
     */
    private final boolean dbLoadData;
    private final boolean dbSaveData;
    /**
     * Milliseconds per unit of a positive dataSavePeriod in clean: a period of 10 with
     * threadPeriod 1000 keeps ten seconds of commands.
     */
    private final Integer threadPeriod;

    /**
     * Beans waiting for the next sync. The queue is concurrent, so create can add from other
     * threads while sync polls.
     */
    private final ConcurrentLinkedQueue<ICommandBean> elementsForCreate;
    /**
     * Configurations whose stored commands go to the repository with an empty list at the next
     * sync.
     */
    private final ConcurrentLinkedQueue<ModuleConfiguration> forDelete;

    public CommandServiceImpl(CommandRepositoryLocal commandRepository, Integer threadPeriod, Boolean dbLoadData, Boolean dbSaveData) {
        this.commandRepository = commandRepository;
        this.threadPeriod = threadPeriod;
        this.dbLoadData = dbLoadData;
        this.dbSaveData = dbSaveData;
        elementsForCreate = new ConcurrentLinkedQueue<>();
        forDelete = new ConcurrentLinkedQueue<>();
    }

    public void init(
            ModuleConfigurationService moduleConfigurationService,
            ExecutionContextService executionContextService,
            Processor processor
    ) {
        this.moduleConfigurationService = moduleConfigurationService;
        this.executionContextService = executionContextService;
        this.processor = processor;
    }

    @Override
    public void init() {
        if(dbLoadData){
            List<ModuleConfiguration> allDAO = moduleConfigurationService.getAllDAO();
            // Hands the repository every configuration keyed by id; Collectors.toMap throws
            // IllegalStateException if two share an id.
            this.commandRepository.init(allDAO.stream().collect(Collectors.toMap(ModuleConfiguration::getId, c->c)));
        }
    }

    private CommandBean build(Command command){
        CommandBean commandBean = new CommandBean(
                new ModuleConfigurationBean(command.getConfiguration()),
                command.getPosition(),
                command.getType(),
                command.getExecutionContext()!=null?new ExecutionContextBean(command.getExecutionContext()):null,
                null,
                null,
                command.getReject(),
                command.getRejectText(),
                command.getMaxWorkInterval(),
                command.getVersion(),
                command.getCreated(),
                command.getRealTimeCreated(),
                null,
                null,
                true
        );
        // Actions are attached after construction because each ProcessActionBean takes the
        // finished commandBean as its owner.
        commandBean.setProcessActions(command.getProcessActions().stream().map(a-> new ProcessActionBean(commandBean, a)).collect(Collectors.toList()));
        commandBean.setNeedStop(command.getNeedStop());
        commandBean.setParentValues(command);
        return commandBean;
    }

    private Command build(ICommandBean commandBean, ModuleConfiguration moduleConfiguration, ExecutionContext executionContext, Command parent, ModuleConfiguration moduleConfigurationParent){
        // Precondition: the configuration entity must exist and carry the bean's configuration id,
        // and the execution context ids must match, where both null counts as a match; otherwise
        // IllegalArgumentException.
        if(moduleConfiguration==null || !Objects.equals(moduleConfiguration.getId(), commandBean.getConfiguration().getId())){
            throw new IllegalArgumentException("moduleConfiguration");
        }

        Long executionContextId = executionContext!=null?executionContext.getId():null;
        Long executionContextIdOwn = commandBean.getExecutionContext()!=null?commandBean.getExecutionContext().getId():null;
        if(!Objects.equals(executionContextId, executionContextIdOwn)){
            throw new IllegalArgumentException("executionContext");
        }
        
        Command command = new Command(moduleConfiguration, commandBean.getType(), executionContext, parent);
        command.setPosition(commandBean.getPosition());

        // Explicit parent fields are set only when the resolved parent differs from the bean's
        // reference. If the bean names config 5 at position 42 and parent is null, null differs
        // from 5, so config 5 and position 42 are stored directly; if parent was found at 5 and
        // 42, the link through parent is enough.
        Long configurationId = parent!=null?parent.getConfiguration().getId():null;
        Long position = parent!=null?parent.getPosition():null;
        if(moduleConfigurationParent!=null) {
            if(!Objects.equals(configurationId, commandBean.getParentCfgId()) || !Objects.equals(position, commandBean.getParentPosition())) {
                command.setParentModuleConfiguration(moduleConfigurationParent);
                command.setParentPosition(commandBean.getParentPosition());
            }
        }
        
        // Each action is built with this command as owner and builds its own messages in turn, so
        // the whole tree points back to one Command.
        command.setProcessActions(
                commandBean.getProcessActions().stream().map(a->build(a, command)).collect(Collectors.toList())
        );
        command.setReject(commandBean.getReject());
        command.setRejectText(commandBean.getRejectText());
        command.setMaxWorkInterval(commandBean.getMaxWorkInterval());
        command.setCreated(commandBean.getCreated());
        command.setVersion(commandBean.getVersion());
        // The default timestamp is written back to the bean as well, so bean and entity agree and
        // a later conversion of the same bean reuses it.
        if(commandBean.getRealTimeCreated()==null){
            commandBean.setRealTimeCreated(new Date());
        }
        command.setRealTimeCreated(commandBean.getRealTimeCreated());
        return command;
    }

    private ProcessAction build(IProcessActionBean actionBean, Command command){
        ProcessAction action = new ProcessAction(
                command, actionBean.getActionType()
        );
        action.setDataList(
                actionBean.getDataList().stream().map(m->build(m, action)).collect(Collectors.toList())
        );
        action.setCreated(actionBean.getCreated());
        action.setVersion(actionBean.getVersion());
        return action;
    }

    private ProcessActionMessage build(IProcessActionMessageBean messageBean, ProcessAction processAction){
        ProcessActionMessage message = new ProcessActionMessage(processAction,
                messageBean.getPosition(), messageBean.getMessageType(), messageBean.getType(), messageBean.getValue()
        );
        message.setCreated(messageBean.getCreated());
        message.setVersion(messageBean.getVersion());
        message.prepareForSaveInDB();
        return message;
    }

    @Override
    @PreDestroy
    public void stop(){
        sync();
        commandRepository.stop();
    }

    @Override
    public ICommandBean create(ICommandBean command) {
        logger.debug("start save");
        ValidateUtilsServiceImpl.checkMainCreate(command, "command");
        // Nothing is written here: the same bean is returned and is stored only by a later sync,
        // which then sets its saved flag.
        elementsForCreate.add(command);
        logger.debug("stop save");
        return command;
    }

    @Override
    public void clean() {
        if(!dbSaveData){
            return;
        }
        logger.debug("start clean");
        // Captured once so every configuration's age cutoff is measured from the same moment.
        final Date date = new Date();
        processor.getModuleConfigurationService().getAllWork().stream()
                .filter(c->c.getDataSavePeriod()!=0)
                .filter(processor.getModuleConfigurationService()::isReady)
                .forEach(c->{
                    // a negative period keeps the last N commands, a positive one keeps commands by age
                    if (c.getDataSavePeriod() < 0) {
                        // The latest position comes from the processor's command service counter,
                        // not from this repository; a value below 1 means no commands to prune.
                        long lastPosition = processor.getCommandService().getPositionCounter(c.getId()).get();
                        if(lastPosition < 1){
                            return;
                        }
                        int count = (int)Math.abs(c.getDataSavePeriod());
                        // Only the window of 2×count positions below the last one is queried. With
                        // period -3 and last position 10 it covers positions 5 to 10.
                        List<Long> ids = commandRepository.findIdsByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(c.getId(), lastPosition - count*2L, lastPosition);
                        if(ids.size()<=count){
                            return;
                        }
                        // Continuing that example, if the result is 5,6,7,8,9,10, index 6-1-3=2
                        // gives 7, so positions up to 6 are deleted and 7 to 10 remain.
                        Long minAllowPosition = ids.get(ids.size() - 1 - count);
                        // A value of 1 would only delete positions up to 0, so the call is
                        // skipped.
                        if(minAllowPosition>1) {
                            commandRepository.deleteAllByConfigurationIdAndPositionLessThanEqual(c.getId(), minAllowPosition - 1);
                        }
                    } else {
                        // Deletes commands created at or before now minus
                        // dataSavePeriod×threadPeriod milliseconds.
                        commandRepository.deleteAllByConfigurationIdAndCreatedLessThanEqual(c.getId(),
                                new Date(date.getTime() - c.getDataSavePeriod() * threadPeriod));
                    }
                });
        // Called once, after every configuration has been processed.
        commandRepository.reopenDB();
        logger.debug("stop clean");
    }

    @Override
    public void sync() {
        logger.debug("start sync");
        if(!dbSaveData){
            // With saving off, the buffers are emptied so they do not grow without bound.
            elementsForCreate.clear();
            forDelete.clear();
            return;
        }
        // The size taken up front bounds the loop, so beans added during this sync wait for the
        // next one; the isEmpty check stops early if the queue drains.
        int size = elementsForCreate.size();
        List<ICommandBean> built = new ArrayList<>();
        List<ModuleConfiguration> deletes = new ArrayList<>();
        try {
            Map<ModuleConfiguration, List<Command>> map = new HashMap<>();
            for (int i = 0; i < size && !elementsForCreate.isEmpty(); i++) {
                ICommandBean commandBean = elementsForCreate.poll();

                Command command = toCommand(commandBean);
                // A bean whose configuration or execution context can no longer be found is
                // dropped and not queued again.
                if(command!=null) {
                    map.computeIfAbsent(command.getConfiguration(), o -> new ArrayList<>()).add(command);
                    built.add(commandBean);
                }
            }
            ModuleConfiguration deleted;
            while ((deleted = forDelete.poll()) != null) {
                // put replaces any commands collected above for the same configuration in this
                // batch with the empty list.
                map.put(deleted, new ArrayList<>());
                deletes.add(deleted);
            }
            commandRepository.sync(map);
            // Marked saved only once written.
            built.forEach(c -> c.setSaved(true));
        } catch (Throwable e) {
            // Any failure, including one from toCommand or the repository, is only logged; sync
            // does not rethrow.
            logger.warn(ValueUtils.getStackTraceAsString(e));
            // Kept for the next sync.
            elementsForCreate.addAll(built);
            forDelete.addAll(deletes);
        }
        logger.debug("stop sync");
    }

    private Command toCommand(ICommandBean element) {
        // Each lookup goes through the service's stored entities, so a configuration deleted since
        // create makes the bean yield null.
        ModuleConfiguration moduleConfiguration = moduleConfigurationService.findOneDAO(element.getConfiguration().getId()).orElse(null);
        if(moduleConfiguration==null){
            return null;
        }
        ExecutionContext executionContext = null;
        if(element.getExecutionContext()!=null){
            executionContext = executionContextService.findOneDAO(element.getExecutionContext().getId()).orElse(null);
            if(executionContext==null){
                return null;
            }
        }
        Command parent = null;
        ModuleConfiguration moduleConfigurationParent = null;
        // If the parent configuration is missing, both parent and moduleConfigurationParent stay
        // null and build records no parent information.
        if(element.getParentCfgId() !=null){
            moduleConfigurationParent = moduleConfigurationService.findOneDAO(element.getParentCfgId()).orElse(null);
            if(moduleConfigurationParent!=null) {
                // When the parent configuration's dataSavePeriod is 0 the repository is not
                // queried, parent stays null, and build stores the parent configuration and
                // position explicitly.
                parent = moduleConfigurationParent.getDataSavePeriod() != 0 ?
                        commandRepository.findOne(new Command.ElementPK(moduleConfigurationParent, element.getParentPosition())) : null;
            }
        }
        return build(element, moduleConfiguration, executionContext, parent, moduleConfigurationParent);
    }

    @Override
    public void deleteFor(IModuleConfigurationBean configuration) {
        // Only configurations that still exist are queued; their commands are removed at the next
        // sync, not now.
        moduleConfigurationService.findOneDAO(configuration.getId()).ifPresent(forDelete::add);
    }

    @Override
    public List<ICommandBean> findByConfigurationIdOrderByPositionDesc(IModuleConfigurationBean configuration, int pageNumber, int pageSize) {
        // Each stored Command becomes a new bean through build(Command), with its execution
        // context and process actions converted too.
        return commandRepository.findByConfigurationIdOrderByPositionDesc(configuration.getId(), pageNumber, pageSize).stream()
                .map(this::build)
                .collect(Collectors.toList());
    }

    @Override
    public List<ICommandBean> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IModuleConfigurationBean configuration, long startPosition, long endPosition) {
        return commandRepository.findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(configuration.getId(),startPosition, endPosition).stream()
                .map(this::build)
                .collect(Collectors.toList());
    }

    @Override
    public List<ICommandBean> findByExecutionContextIdOrderByPositionDesc(IExecutionContextBean executionContext, int pageNumber, int pageSize) {
        return commandRepository.findByExecutionContextIdOrderByPositionDesc(executionContext.getId(), pageNumber, pageSize).stream()
                .map(this::build)
                .collect(Collectors.toList());
    }

    @Override
    public int countByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqual(IExecutionContextBean executionContext, long startPosition, long endPosition) {
        // Delegates straight to the repository by execution context id; nothing is converted.
        return commandRepository.countByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqual(executionContext.getId(), startPosition, endPosition);
    }

    public int countByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqual(IModuleConfigurationBean configuration, long startPosition, long endPosition) {
        return commandRepository.countByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqual(configuration.getId(), startPosition, endPosition);
    }

    public long count(IModuleConfigurationBean configuration) {
        return commandRepository.count(configuration.getId());
    }

    @Override
    public List<ICommandBean> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IModuleConfigurationBean configuration, long startPosition, long endPosition, int firstPageId, int count) {
        // The paging arguments are passed to the repository unchanged.
        return commandRepository.findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
                configuration.getId(), startPosition, endPosition, firstPageId, count)
                .stream()
                .map(this::build)
                .collect(Collectors.toList());
    }

    @Override
    public List<ICommandBean> findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IExecutionContextBean executionContext, long startPosition, long endPosition, int pageNumber, int pageSize) {
        return commandRepository.findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
                executionContext.getId(), startPosition, endPosition,pageNumber, pageSize)
                .stream()
                .map(this::build)
                .collect(Collectors.toList());
    }

    @Override
    public List<ICommandBean> findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(IExecutionContextBean executionContext, Date startDate, Date endDate) {
        // The date range is handed to the repository as given; how its bounds are treated is up to
        // the repository.
        return commandRepository.findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(
                executionContext.getId(), startDate, endDate)
                .stream()
                .map(this::build)
                .collect(Collectors.toList());
    }

    @Override
    public List<ICommandBean> findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(IModuleConfigurationBean configuration, Date startDate, Date endDate) {
        return commandRepository.findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(
                configuration.getId(), startDate, endDate)
                .stream()
                .map(this::build)
                .collect(Collectors.toList());
    }

}
