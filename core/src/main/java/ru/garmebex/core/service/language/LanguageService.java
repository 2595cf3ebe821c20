/*
 * Declares lifecycle calls, a clean operation and a container-removal handler on top of
 * LanguageExtTools.
 */
package ru.garmebex.core.service.language;

import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;

public interface LanguageService extends LanguageExtTools {
    void init();
    void stop();

    void clean();

    void handleContainerRemove(final ContainerRemoveEvent event);
}
