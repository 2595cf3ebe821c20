/*
 * Declares the execution operations the core exposes on running work: listing the active threads
 * and processes, running a command against a module configuration, and checking whether a thread
 * is still running. It also covers stopping work by container, configuration, process or thread,
 * and reading the commands a process or thread is handling. Every argument and result is a
 * remote-API DTO.
 */
package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionThreadDTO;
import ru.garmebex.remote.api.dto.execution.ProcessDTO;

public interface ExecutionFacade {
    List<ExecutionThreadDTO> getAllExecutionThreadWorks();
    List<ProcessDTO> getAllProcessWorks();
    ProcessDTO findProcess(ModuleConfigurationDTO configuration);
    ExecutionThreadDTO execute(ModuleConfigurationDTO configuration, CommandType commandType, String command);
    boolean isExecute(ExecutionThreadDTO executionThreadDTO);
    List<ProcessDTO> stopAll(ContainerDTO container);
    ProcessDTO stop(ModuleConfigurationDTO configuration);
    ProcessDTO stop(ProcessDTO process);
    void stop(ExecutionThreadDTO executionThreadDTO);
    void executeNewCommands();
    List<CommandDTO> getCurrentWorkCommands(ProcessDTO process);
    List<CommandDTO> getCurrentCommandStockToList(ExecutionThreadDTO executionThreadDTO);

}
