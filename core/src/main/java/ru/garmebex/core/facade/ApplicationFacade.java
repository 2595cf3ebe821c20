/*
 * Declares the operations the core offers for applications, all in terms of ApplicationDTO:
 * listing and lookup, create, update and remove, start and stop of running instances, and import
 * and export through file ids. ApplicationFacadeImpl in this package implements it by resolving
 * DTO ids to stored beans and delegating to the application services.
 */
package ru.garmebex.core.facade;

import java.util.List;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;

public interface ApplicationFacade {

    List<ApplicationDTO> getAll();

    List<ApplicationDTO> getAllWork();

    List<ApplicationDTO> getAllExecutable();

    List<ApplicationDTO> getAllRoot();

    List<ApplicationDTO> find(ContainerDTO containerDTO);

    List<ApplicationDTO> findIncludeParents(ContainerDTO containerDTO);

    ApplicationDTO findOne(Long id);

    ApplicationDTO findByName(String name);

    Boolean isWork(ApplicationDTO applicationDTO);

    List<Long> isWorkAll();

    Boolean mayExecute(ApplicationDTO applicationDTO);

    ApplicationDTO create(ApplicationDTO applicationDTO);

    ApplicationDTO update(ApplicationDTO applicationDTO);

    void remove(ApplicationDTO applicationDTO);

    Long start(ApplicationDTO applicationDTO);

    /**
     * id selects the instance to stop, in contrast to stopAll, which takes none; async is handed
     * unchanged to the application service.
     */
    void stop(ApplicationDTO applicationDTO, Long id, boolean async);

    void stopAll(ApplicationDTO applicationDTO, boolean async);

    /**
     * fileId refers to a file held by SystemFacade's processing-file store, and checkForImport
     * reads the same file without consuming it.
     */
    ApplicationDTO importApplication(long fileId, boolean root, String path) throws Exception;

    String checkForImport(long fileId, boolean root) throws Exception;

    long exportApplication(ApplicationDTO application) throws Exception;

    String getExtension();

    List<ApplicationDTO> findChilds(ApplicationDTO applicationDTO);

    boolean isExecute(ApplicationDTO applicationDTO, Long id);

    boolean isExecutable(ApplicationDTO applicationDTO);

    String getPathName(ApplicationDTO applicationDTO);

    String getNickName();

    void setNickName(String nickName);

    ApplicationDTO findByPath(String name);

}
