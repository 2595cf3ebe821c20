/*
 * Declares import, pre-import checking and export of containers and applications through files,
 * along with a fixed application property file name and the two file extensions used.
 */
package ru.garmebex.core.service.utils;

import java.io.File;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;

public interface XmlService {

    /**
     * Constants in an interface are implicitly public static final, so implementers and callers
     * share them.
     */
    String APPLICATION_PROPERTY_FILE = "application.xml";
    String APPLICATION_EXTENSION = "smca";
    String CONTAINER_EXTENSION = "smcc";

    IContainerBean importContainer(IContainerBean application, File file) throws Exception;

    ApplicationBean importApplication(File file, boolean create, String pointCode) throws Exception;

    String checkForImport(File file, boolean onlyApplication) throws Exception;

    File exportContainer(IContainerBean iContainerBean) throws Exception;

    File exportApplication(ApplicationBean applicationBean) throws Exception;
}
