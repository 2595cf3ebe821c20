/*
 * Implements CodeFacade by resolving the optional container DTO to a container bean through the
 * Processor's container service and handing it to LanguageService, which produces or executes the
 * commands. A null DTO is passed on as a null container. A non-null DTO with an unknown id fails
 * with NotFindException before LanguageService is called.
 */
package ru.garmebex.core.facade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.core.service.language.LanguageService;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;

public class CodeFacadeImpl implements CodeFacade {

    private final Logger logger = LogManager.getLogger(getClass());

    private final LanguageService languageService;
    private final Processor processor;

    public CodeFacadeImpl(LanguageService languageService, Processor processor) {
        this.languageService = languageService;
        this.processor = processor;
    }

    @Override
    public String getCode(ContainerDTO containerDTO, boolean all) {
        // all is forwarded unchanged to printCommands.
        return languageService.printCommands(containerDTO != null ? (IContainerBean) processor.getContainerService()
                .findOne(containerDTO.getId()).orElseThrow(() -> new NotFindException("Container")) : null, all);
    }

    @Override
    public void executeCommands(String code, ContainerDTO containerDTO) {
        languageService.executeCommands(code, containerDTO != null ? (IContainerBean) processor.getContainerService()
                .findOne(containerDTO.getId()).orElseThrow(() -> new NotFindException("Container")) : null);
    }
}
