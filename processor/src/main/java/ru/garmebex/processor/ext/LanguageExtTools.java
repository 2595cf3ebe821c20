package ru.garmebex.processor.ext;

import ru.garmebex.processor.dto.IContainerBean;

/**
 * The configuration language of the core.
 */
public interface LanguageExtTools {
    /**
     * Applies a script to the contents of a container.
     */
    void executeCommands(String code, IContainerBean container);

    /**
     * Prints the contents of a container as a script; force prints it anew instead of reusing the
     * stored script text.
     */
    String printCommands(IContainerBean container, boolean force);
}
