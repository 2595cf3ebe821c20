/*
 * Declares conversions from processor bean interfaces and core bean classes into the remote API
 * DTOs returned by facades. ContextSourceFacadeImpl depends on it for every result: convert with a
 * context source and parent DTO for most results, convertMini for source lookups, and the
 * module-configuration and execution-context overloads in getSource. Because the methods are
 * overloads of one name, Java picks the target at compile time from the argument's static type, so
 * casting a bean before the call decides which conversion runs.
 */
package ru.garmebex.core.facade;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.graphics.ShapeBean;
import ru.garmebex.core.dto.bean.module.example.ModuleDefinitionExampleBean;
import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionThreadDTO;
import ru.garmebex.remote.api.dto.execution.ProcessActionDTO;
import ru.garmebex.remote.api.dto.execution.ProcessActionMessageDTO;
import ru.garmebex.remote.api.dto.execution.ProcessDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterDTO;
import ru.garmebex.remote.api.dto.graphics.ShapeDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;
import ru.garmebex.remote.api.dto.utils.MessageDTO;

public interface ConverterFacade {

    /**
     * Unlike the other conversions, this one also takes a session id.
     */
    ExecutionThreadDTO convert(IExecutionThreadBean executionThreadBean, Long sessionId);

    CommandDTO convert(ICommandBean commandBean);

    /**
     * Has the same signature as convert(ICommandBean) but is a separate method, so callers must
     * choose between the two explicitly.
     */
    CommandDTO convertFull(ICommandBean commandBean);

    ProcessDTO convert(IProcessBean processBean);

    ContainerDTO convert(IContainerBean containerBean);

    ModuleConfigurationDTO convert(IModuleConfigurationBean moduleConfigurationBean);

    ExecutionContextDTO convert(IExecutionContextBean executionContextBean);

    /**
     * The parent argument can be null. ContextSourceFacadeImpl passes null for lookups, create,
     * update and delete, and passes the caller's parent DTO after copy and move.
     */
    ContextSourceDTO convert(IContextSourceBean contextSourceBean, ContextSourceDTO parent);

    /**
     * Used by ContextSourceFacadeImpl.findBySource in place of the two-argument convert.
     */
    ContextSourceDTO convertMini(IContextSourceBean contextSourceBean);

    SourceFilterDTO convert(ISourceFilterBean sourceFilterBean);

    ProcessActionDTO convert(IProcessActionBean processActionBean);

    ProcessActionMessageDTO convert(IProcessActionMessageBean processActionMessageBean);

    ModuleConfigurationSettingDTO convert(IModuleConfigurationSettingBean moduleConfigurationSettingBean);

    /**
     * Setting beans from both module definitions and module configurations convert to the same
     * ModuleConfigurationSettingDTO type.
     */
    ModuleConfigurationSettingDTO convert(IModuleDefinitionSettingBean moduleDefinitionSettingBean);

    ModuleConfigurationVariableDTO convert(IModuleConfigurationVariableBean moduleConfigurationVariableBean);

    ModuleDefinitionDTO convert(IModuleDefinitionBean moduleDefinitionBean);

    /**
     * Takes the concrete core bean class rather than a processor interface, like the application,
     * shape and message overloads.
     */
    ModuleDefinitionExampleDTO convert(ModuleDefinitionExampleBean moduleDefinitionBean);

    ApplicationDTO convert(ApplicationBean applicationBean);

    ShapeDTO convert(ShapeBean shapeBean);

    ModuleDefinitionTypeDTO convert(IModuleDefinitionTypeBean moduleDefinitionTypeBean);

    MessageDTO convert(MessageBean messageBean);
}
