/*
 * Engine-facing view of the core's applications: queries on running state, names and paths, plus
 * the lifecycle calls startAllAutoStartUp, updateApplications and prepareForClose. genPath walks
 * up to the root application, so application b under root a gives a.b.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IApplicationBean;

/**
 * The core's applications as the engine sees them.
 */
public interface ApplicationExtTools {
    /**
     * Whether an instance of the application is running.
     */
    boolean isExecute(IApplicationBean application);

    /**
     * The application names from the root application joined with ".".
     */
    String genPath(IApplicationBean application);

    /**
     * The name this system instance is known by; null when none is set.
     */
    String getNickName();

    /**
     * The applications that are enabled, not removed and in a ready container.
     */
    List<IApplicationBean> getAllWorkI();

    /**
     * Looks up an application by id; empty when no application has that id.
     */
    Optional<IApplicationBean> findOneI(Long id);

    /**
     * Starts the applications marked to start with the system.
     */
    void startAllAutoStartUp();

    /**
     * Refuses new application starts and stops the running applications.
     */
    void prepareForClose();

    /**
     * Moves the state machines of the running applications one step.
     */
    void updateApplications();
}
