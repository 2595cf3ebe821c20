/*
 * Connects remote DTO requests to the Processor's services. Most methods turn an incoming DTO's id
 * into a processor bean, call the matching service, and convert the beans back to DTOs through
 * ConverterFacade. Thread listings also carry each thread's CPU time, read from the JVM
 * ThreadMXBean; if that read fails, the threads are listed with no CPU data. Stopping a process
 * queues a STOP command on the command service's auto-executing list, while stopping an execution
 * thread calls the thread service directly. The class keeps no state beyond its two injected
 * collaborators.
 */
package ru.garmebex.core.facade;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationBean;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionThreadDTO;
import ru.garmebex.remote.api.dto.execution.ProcessDTO;

public class ExecutionFacadeImpl implements ExecutionFacade {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ConverterFacade converterFacade;
    private final Processor processor;

    public ExecutionFacadeImpl(ConverterFacade converterFacade,
                           Processor processor) {
        this.converterFacade = converterFacade;
        this.processor = processor;
    }

    @Override
    public List<ExecutionThreadDTO> getAllExecutionThreadWorks() {
        List<IExecutionThreadBean> executionThreads = processor.getExecutionThreadService().getAllWorks();
        if (executionThreads.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Long, Long> cpuUsageList;
        // Any failure while reading CPU times is swallowed so the listing still returns, and every
        // thread is then converted with a null CPU value because the empty map yields null.
        try {
            cpuUsageList = getCpuUsageList(executionThreads);
        } catch (Exception ignore) {
            cpuUsageList = Map.of();
        }
        // This copy is effectively final, which lets the lambda below capture it; cpuUsageList
        // itself is assigned twice, so the lambda cannot use it.
        Map<Long, Long> cpuUsageListTmp = cpuUsageList;
        // A bean with no Thread object, or a thread id missing from the map, is converted with
        // null CPU usage.
        return executionThreads.stream().map(t -> converterFacade.convert(t, t.getThread() != null ? cpuUsageListTmp.get(t.getThread().getId()) : null)).collect(Collectors.toList());
    }

    /**
     * Returns cumulative CPU time in milliseconds keyed by Java thread id. It returns an empty map
     * when the list is empty or the JVM cannot measure thread CPU time.
     */
    private Map<Long, Long> getCpuUsageList(List<IExecutionThreadBean> executionThreads) {
        if (CollectionUtils.isEmpty(executionThreads)) {
            return Map.of();
        }
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        if (!bean.isThreadCpuTimeSupported()) {
            return Map.of();
        }
        // When measurement is off, it is switched on only for this read and switched back off
        // afterwards, so the JVM setting is left as it was found.
        boolean needDisable = !bean.isThreadCpuTimeEnabled();
        if (needDisable) {
            bean.setThreadCpuTimeEnabled(true);
        }
        Date start = new Date();
        Map<Long, Long> cpuUsageList = executionThreads.stream()
                .map(t -> {
                    // A bean without a Thread maps to key 0 with value 0. For a duplicate key, the
                    // merge function in toMap keeps the first entry, so several such beans, or
                    // repeated thread ids, collapse into one entry.
                    if (t.getThread() == null) {
                        return Map.entry(0L, 0L);
                    }
                    // getThreadCpuTime returns -1 for a thread that is no longer alive, and
                    // Math.max clamps that to 0. Nanoseconds are truncated to whole milliseconds,
                    // so 2,750,000 ns becomes 2 ms.
                    long elapsedCpuTime = TimeUnit.MILLISECONDS.convert(Math.max(bean.getThreadCpuTime(t.getThread().getId()), 0), TimeUnit.NANOSECONDS);
                    return Map.entry(t.getThread().getId(), elapsedCpuTime);
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
        if (needDisable) {
            bean.setThreadCpuTimeEnabled(false);
        }
        return cpuUsageList;
    }

    @Override
    public List<ProcessDTO> getAllProcessWorks() {
        return processor.getProcessService().getAllWork().stream().map(converterFacade::convert).collect(Collectors.toList());
    }

    @Override
    public ProcessDTO findProcess(ModuleConfigurationDTO moduleConfigurationDTO) {
        // An unknown configuration id throws NotFindException. A known configuration for which
        // findWork returns null makes the method return null.
        IProcessBean moduleConfiguration = processor.getProcessService()
                .findWork(processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration")));
        return moduleConfiguration != null ? converterFacade.convert(moduleConfiguration) : null;
    }

    @Override
    public ExecutionThreadDTO execute(ModuleConfigurationDTO moduleConfigurationDTO, CommandType commandType, String executionContextName) {
        logger.debug("start execute");
        // The execution context is looked up only when a non-blank name is given, and a missing
        // named context throws NotFindException. A null or blank name builds the command with a
        // null context.
        ValidateUtilsServiceImpl.checkMainMin(moduleConfigurationDTO, "moduleConfigurationDTO");
        ValidateUtilsServiceImpl.checkObject(commandType, "commandType");
        IModuleConfigurationBean moduleConfiguration = processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        IExecutionContextBean executionContext = StringUtils.isNotBlank(executionContextName) ? processor.getExecutionContextService().findOne(moduleConfiguration, executionContextName).orElseThrow(() -> new NotFindException("ExecutionContext")) : null;
        ICommandBean command = processor.getCommandService().build(moduleConfiguration, CommandType.valueOf(commandType.name()), executionContext);
        // The single command goes to the thread service with the four remaining arguments null,
        // and the returned thread is converted without CPU data.
        IExecutionThreadBean executionThread = processor.getExecutionThreadService().execute(List.of(command), null, null, null, null);
        ExecutionThreadDTO result = converterFacade.convert(executionThread, null);
        logger.debug("stop execute");
        return result;
    }

    @Override
    public boolean isExecute(ExecutionThreadDTO executionThreadDTO) {
        Optional<IExecutionThreadBean> executionThreadOptional = processor.getExecutionThreadService().findOne(executionThreadDTO.getId());
        // Returns false rather than throwing when the thread id is no longer known.
        return executionThreadOptional.isPresent() && processor.getExecutionThreadService().isExecute(executionThreadOptional.get());
    }

    @Override
    public List<ProcessDTO> stopAll(ContainerDTO containerDTO) {
        logger.debug("start stopAll");
        ValidateUtilsServiceImpl.checkMainMin(containerDTO, "containerDTO");
        // An unknown container id throws NotFindException. Otherwise a STOP is queued for each
        // working process of the container, and the same beans are then converted for the result.
        IContainerBean container = processor.getContainerService().findOne(containerDTO.getId()).orElseThrow(() -> new NotFindException("Container"));
        List<IProcessBean> processes = processor.getProcessService().getAllWork(container);
        processes.forEach(this::stop);
        List<ProcessDTO> result = processes.stream().map(converterFacade::convert).collect(Collectors.toList());
        logger.debug("stop stopAll");
        return result;
    }

    @Override
    public ProcessDTO stop(ModuleConfigurationDTO moduleConfigurationDTO) {
        ValidateUtilsServiceImpl.checkMainMin(moduleConfigurationDTO, "moduleConfigurationDTO");
        IModuleConfigurationBean moduleConfiguration = processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        // Matches working processes by configuration id and takes only the first. Returns null
        // when nothing is working for this configuration, whereas an unknown configuration throws.
        IProcessBean result = processor.getProcessService().getAllWork().stream().filter(p -> Objects.equals(moduleConfiguration.getId(), p.getConfigurationId())).findFirst().orElse(null);
        if (result == null) {
            return null;
        }
        stop(result);
        return converterFacade.convert(result);
    }

    @Override
    public ProcessDTO stop(ProcessDTO processDTO) {
        ValidateUtilsServiceImpl.checkMainMin(processDTO, "processDTO");
        // Looks the process up among the working processes by id and returns null when it is not
        // among them.
        IProcessBean result = processor.getProcessService().getAllWork().stream().filter(p -> p.getId().equals(processDTO.getId())).findFirst().orElse(null);
        if (result == null) {
            return null;
        }
        stop(result);
        return converterFacade.convert(result);
    }

    /**
     * Builds a STOP command for the process's configuration and queues it on the command service's
     * auto-executing list, passing 0 as the second argument. If the configuration can no longer be
     * found, a ModuleConfigurationBean carrying only the configuration id, with every other field
     * null, is built instead so the command can still be made.
     */
    private void stop(IProcessBean process) {
        logger.debug("start stop");
        processor.getCommandService()
                .addToAutoExecutingList(List.of(processor.getCommandService()
                        .build(processor.getModuleConfigurationService().findOne(process.getConfigurationId()).orElseGet(() -> new ModuleConfigurationBean(process.getConfigurationId(), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null))
                                , CommandType.STOP, null)), 0);
        logger.debug("stop stop");
    }

    @Override
    public void stop(ExecutionThreadDTO executionThreadDTO) {
        // Unlike the process overloads, this acts on the thread directly and throws
        // NotFindException for an unknown id instead of returning null.
        IExecutionThreadBean executionThread = processor.getExecutionThreadService().findOne(executionThreadDTO.getId()).orElseThrow(() -> new NotFindException("ExecutionThread"));
        processor.getExecutionThreadService().stop(executionThread);
    }

    @Override
    public void executeNewCommands() {
        processor.getMyScheduler().executeNewCommands();
    }

    @Override
    public List<CommandDTO> getCurrentWorkCommands(ProcessDTO processDTO) {
        // Returns an empty list, not null, when no working process has the given id.
        return processor.getProcessService().getAllWork().stream().filter(p -> p.getId().equals(processDTO.getId())).findFirst().map(p -> processor.getProcessService().getCurrentWorkCommands(p).stream().map(converterFacade::convert).collect(Collectors.toList())).orElse(new ArrayList<>());
    }

    @Override
    public List<CommandDTO> getCurrentCommandStockToList(ExecutionThreadDTO executionThread) {
        // Returns an empty list, not null, when the thread id is not found.
        return processor.getExecutionThreadService().findOne(executionThread.getId()).map(t -> processor.getExecutionThreadService().getCurrentCommandStockToList(t).stream().map(converterFacade::convert).collect(Collectors.toList())).orElse(new ArrayList<>());
    }
}
