/*
 * Read-only queries over running processes: list them all or those of one container, find one by
 * configuration, and read the commands a given process is handling. No method here starts or stops
 * a process.
 */
package ru.garmebex.processor.service.process;

import java.util.List;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IProcessBean;

/**
 * The processes: running module instances, one or more per configuration.
 */
public interface ProcessService {
    /**
     * Takes no container, unlike the overload below, so the result is not limited to one
     * container.
     */
    List<IProcessBean> getAllWork();

    /**
     * The running processes of the configurations in the container.
     */
    List<IProcessBean> getAllWork(IContainerBean container);

    /**
     * A running process of the configuration; null when none runs.
     */
    IProcessBean findWork(IModuleConfigurationBean moduleConfiguration);

    /**
     * The commands the process is working on now.
     */
    List<ICommandBean> getCurrentWorkCommands(IProcessBean process);
}
