/*
 * Declares the message operations offered to remote callers: create, update, remove and find for
 * MessageDTO records, plus lookups of messages for modules, module settings, examples, types, type
 * elements, applications, application settings and configuration settings. Every lookup comes as a
 * pair: one form takes a lang argument and returns a single MessageDTO, and a getAll form without
 * lang returns a list.
 */
package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.app.ApplicationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeElementDTO;
import ru.garmebex.remote.api.dto.utils.MessageDTO;
import ru.garmebex.remote.api.enumeration.MsgType;

public interface MessageFacade {

    /**
     * create, createOrUpdate and remove scope a message by a MsgType and a value id, the same pair
     * that getKey accepts, while update takes only the DTO.
     */
    MessageDTO create(MsgType msgType, Long msgValueId, MessageDTO messageDTO);

    MessageDTO update(MessageDTO messageDTO);

    /**
     * Batch form that takes a list of MessageDTOs and returns a list.
     */
    List<MessageDTO> createOrUpdate(MsgType msgType, Long msgValueId, List<MessageDTO> messageDTOS);

    void remove(MsgType msgType, Long msgValueId, MessageDTO messageDTO);

    MessageDTO findOne(Long id);

    MessageDTO getModuleCopyrightAndLicense(ModuleDefinitionDTO moduleDefinitionDTO, String lang);

    List<MessageDTO> getAllModuleCopyrightAndLicense(ModuleDefinitionDTO moduleDefinitionDTO);

    MessageDTO getModuleDescription(ModuleDefinitionDTO moduleDefinitionDTO, String lang);

    List<MessageDTO> getAllModuleDescription(ModuleDefinitionDTO moduleDefinitionDTO);

    MessageDTO getModuleHelp(ModuleDefinitionDTO moduleDefinitionDTO, String lang);

    List<MessageDTO> getAllModuleHelp(ModuleDefinitionDTO moduleDefinitionDTO);

    /**
     * This pair needs a settingName in addition to the module definition, unlike the other module
     * lookups.
     */
    MessageDTO getModuleSettingDescription(ModuleDefinitionDTO moduleDefinitionDTO, String settingName, String lang);

    List<MessageDTO> getAllModuleSettingDescription(ModuleDefinitionDTO moduleDefinitionDTO, String settingName);

    MessageDTO getModuleExampleDescription(ModuleDefinitionExampleDTO moduleDefinitionExampleDTO, String lang);

    List<MessageDTO> getAllModuleExampleDescription(ModuleDefinitionExampleDTO moduleDefinitionExampleDTO);

    MessageDTO getModuleTypeDescription(ModuleDefinitionTypeDTO moduleDefinitionTypeDTO, String lang);

    List<MessageDTO> getAllModuleTypeDescription(ModuleDefinitionTypeDTO moduleDefinitionTypeDTO);

    MessageDTO getModuleTypeElementDescription(ModuleDefinitionTypeElementDTO moduleDefinitionTypeElementDTO, String lang);

    List<MessageDTO> getAllModuleTypeElementDescription(ModuleDefinitionTypeElementDTO moduleDefinitionTypeElementDTO);

    MessageDTO getApplicationDescription(ApplicationDTO applicationDTO, String lang);

    List<MessageDTO> getAllApplicationDescription(ApplicationDTO applicationDTO);

    MessageDTO getApplicationCopyrightAndLicense(ApplicationDTO applicationDTO, String lang);

    List<MessageDTO> getAllApplicationCopyrightAndLicense(ApplicationDTO applicationDTO);

    MessageDTO getApplicationSettingDescription(ApplicationSettingDTO applicationSettingDTO, String lang);

    List<MessageDTO> getAllApplicationSettingDescription(ApplicationSettingDTO applicationSettingDTO);

    MessageDTO getSettingDescription(ModuleConfigurationSettingDTO moduleConfigurationSettingDTO, String lang);

    List<MessageDTO> getAllSettingDescription(ModuleConfigurationSettingDTO moduleConfigurationSettingDTO);

    /**
     * Takes the same MsgType and value id pair as create and remove and returns a String rather
     * than a DTO.
     */
    String getKey(MsgType msgType, Long msgValueId);
}
